/*
 * Plugins here run before the SQL export, each receiving the context, the mutable target
 * collection and the package file. The repository is itself a plugin that forwards each call to
 * its registered plugins in registration order. The knowledge-base plugin appends schema and
 * metadata streams for the first knowledge-base target. The flow plugin makes sure the operations
 * referenced by exported processes or process templates are exported too, by adding a
 * gai_operation target or extending its IDs.
 */
package kd.ai.gai.plugin.export.ksqlbuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.gai.plugin.export.FlowDependExtractor;
import kd.ai.gai.plugin.export.objects.ExportMode;
import kd.ai.gai.plugin.export.objects.ExportTarget;
import kd.ai.gai.plugin.export.stream.ExportFileStream;
import kd.ai.gai.plugin.export.stream.ExportFileStreamBuilder;
import kd.ai.gai.plugin.export.utils.ArrayUtils;
import kd.ai.gai.plugin.export.utils.EntityUtils;

public interface ExportServicePlugin {

    void doExport(ExportContext ctx, Collection<ExportTarget> targets, DMPackageFile dmFile);

    class ExportServicePluginRepository implements ExportServicePlugin {

        /**
         * The capacity hint is 2, but the list grows as needed; registering the same plugin twice
         * makes it run twice.
         */
        private final List<ExportServicePlugin> plugins = new ArrayList<>(2);

        public void register(ExportServicePlugin plugin) {
            plugins.add(plugin);
        }

        @Override
        public void doExport(ExportContext ctx, Collection<ExportTarget> targets, DMPackageFile dmFile) {
            for (ExportServicePlugin plugin : plugins)
                plugin.doExport(ctx, targets, dmFile);
        }
    }

    class KBExportServicePlugin implements ExportServicePlugin {
        @Override
        public void doExport(ExportContext ctx, Collection<ExportTarget> targets, DMPackageFile dmFile) {
            // Only the first knowledge-base target is used; any further ones are ignored.
            ExportTarget kbtarget = getKbTarget(targets);

            if (kbtarget != null) {
                String[] numbers = EntityUtils.getKBFormNumbers(kbtarget);

                // When the target resolves to no form numbers, nothing is appended to the package.
                if (!ArrayUtils.isNullOrEmpty(numbers)) {
                    dmFile.appendStream(ctx, ExportFileStreamBuilder.buildKBSchema(ctx, numbers));

                    Iterator<ExportFileStream[]> exportDymFileStreams = ExportFileStreamBuilder.buildKBMeta(ctx, numbers);
                    dmFile.appendStreams(ctx, exportDymFileStreams);
                }
            }
        }

        private ExportTarget getKbTarget(Collection<ExportTarget> targets) {
            for (ExportTarget target : targets) {
                if (target.isKB())
                    return target;
            }
            return null;
        }
    }

    class FlowExportServicePlugin implements ExportServicePlugin {
        @Override
        public void doExport(ExportContext ctx, Collection<ExportTarget> targets, DMPackageFile dmFile) {
            // If several entity targets share one of these names, the last one in iteration order
            // is kept.
            ExportTarget processTarget = null, processTempTarget = null, gptOptionTarget = null;
            for (ExportTarget target : targets) {
                if (target.getExportMode() == ExportMode.ENTITY) {
                    if (target.getTargetName().equalsIgnoreCase("gai_process"))
                        processTarget = target;
                    else if (target.getTargetName().equalsIgnoreCase("gai_process_template"))
                        processTempTarget = target;
                    else if (target.getTargetName().equalsIgnoreCase("gai_operation"))
                        gptOptionTarget = target;
                }
            }

            if (processTarget != null || processTempTarget != null) {
                // processes depend on operations, so the operations they use are exported as well
                if (gptOptionTarget == null) {
                    // Requires a collection that supports add. The new target starts with no IDs
                    // and is filled only from the dependencies gathered below.
                    gptOptionTarget = new ExportTarget("", "", "", ExportMode.ENTITY, "gai_operation");
                    targets.add(gptOptionTarget);
                }

                // Maps entity names to dependent IDs collected from both sources; only the
                // gai_operation entry is read afterwards.
                Map<String, Set<Object>> dependIds = new HashMap<>();
                if (processTarget != null)
                    FlowDependExtractor.appendOperation(processTarget.getTargetName(), processTarget.castExportIds(), dependIds);
                if (processTempTarget != null)
                    FlowDependExtractor.appendOperation(processTempTarget.getTargetName(), processTempTarget.castExportIds(), dependIds);

                // IDs are turned into strings before being appended, whatever type the extractor
                // stored.
                if (dependIds.containsKey("gai_operation")) {
                    gptOptionTarget.appendExportIds(
                            dependIds.get("gai_operation").stream()
                                    .map(Object::toString)
                                    .collect(Collectors.toList())
                    );
                }
            }
        }
    }
}
