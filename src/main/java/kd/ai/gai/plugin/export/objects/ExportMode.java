/*
 * ExportMode names the two ways a target is exported, by entity or by table, and converts between
 * constants, lower-case strings and localized labels.
 */
package kd.ai.gai.plugin.export.objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public enum ExportMode {
    ENTITY,
    TABLE;

    public static String to(ExportMode exportMode) {
        // ENTITY becomes "entity"; from reverses this by upper-casing, so the two round-trip.
        return exportMode.name().toLowerCase();
    }

    public static String getFriendlyName(ExportMode exportMode) {
        switch (exportMode) {
            case ENTITY:
                return ResManager.loadKDString("按实体", "ExportMode_auto_1", "ai-gai-plugin", new Object[0]);
            case TABLE:
                return ResManager.loadKDString("数据表", "ExportMode_auto_2", "ai-gai-plugin", new Object[0]);

            default:
                throw new KDBizException("not support export type：" + exportMode.name());
        }

    }
    public static ExportMode from(String exportMode) {
        // Unknown names throw IllegalArgumentException from valueOf.
        return ExportMode.valueOf(exportMode.toUpperCase());
    }
}
