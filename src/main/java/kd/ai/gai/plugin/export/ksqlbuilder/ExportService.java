/*
 * Runs one export into a package file rooted at basedir and returns the result of packing it under
 * the given file name. The registered plugins run first; the flow plugin may add a gai_operation
 * target or extend its IDs, so the later steps see that change. Images are then exported for
 * entity-mode targets. When the configuration marks a dev environment, group info, schema and
 * metadata streams are added. SQL streams come last, then the package is packed.
 */
package kd.ai.gai.plugin.export.ksqlbuilder;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

import kd.ai.gai.core.export.ExportImagePlugin;
import kd.ai.gai.plugin.export.objects.ExportMode;
import kd.ai.gai.plugin.export.objects.ExportTarget;
import kd.ai.gai.plugin.export.stream.ExportFileStream;
import kd.ai.gai.plugin.export.stream.ExportFileStreamBuilder;
import kd.bos.ksql.exception.SqlTranslateException;

public class ExportService {

    /**
     * Shared by every call; the static block's registration order fixes the order in which the
     * plugins run.
     */
    static ExportServicePlugin.ExportServicePluginRepository repository = new ExportServicePlugin.ExportServicePluginRepository();

    static ExportImagePlugin imageExportPlugin = ExportImagePlugin.impl();

    static {
        repository.register(new ExportServicePlugin.KBExportServicePlugin());
        repository.register(new ExportServicePlugin.FlowExportServicePlugin());
    }

    public static String export(ExportContext ctx, String basedir, String filename, Collection<ExportTarget> targets) throws IOException, SqlTranslateException {

        DMPackageFile dmFile = new DMPackageFile(basedir);

        // Must run before the image and SQL steps, because plugins can add targets and IDs that
        // those steps must include.
        repository.doExport(ctx, targets, dmFile);

        for (ExportTarget target : targets) {
            if (target.getExportMode() == ExportMode.ENTITY)
                imageExportPlugin.export(target.getTargetName(), target.castExportIds());
        }

        // Dev-only output; field group info additionally depends on its own configuration switch.
        if (ExportConfig.current().isKDDev()) {
            if (ExportConfig.current().includeFieldsInfo())
                dmFile.appendStream(ctx, ExportFileStreamBuilder.buildGroupInfo(ctx, targets));

            // Schema and metadata are built only for entity-mode targets, identified by their
            // target names.
            String[] entityNumbers = targets.stream()
                    .filter(target -> target.getExportMode() == ExportMode.ENTITY)
                    .map(ExportTarget::getTargetName)
                    .toArray(String[]::new);
            dmFile.appendStream(ctx, ExportFileStreamBuilder.buildSchema(ctx, entityNumbers));

            Iterator<ExportFileStream[]> exportDymFileStreams = ExportFileStreamBuilder.buildMeta(ctx, entityNumbers);
            dmFile.appendStreams(ctx, exportDymFileStreams);
        }

        // Built from the whole target collection, including any targets the plugins added.
        Iterator<ExportFileStream[]> exportSqlFileStreams = ExportFileStreamBuilder.buildSql(ctx, targets);
        dmFile.appendStreams(ctx, exportSqlFileStreams);

        return dmFile.pack(ctx, filename);
    }
}
