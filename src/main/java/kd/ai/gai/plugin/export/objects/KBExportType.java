/*
 * KBExportType lists three knowledge-base export types and maps a constant name to a localized
 * label.
 */
package kd.ai.gai.plugin.export.objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public enum KBExportType {
    PREINSERT,
    INCLUDE_META,
    INCLUDE_META_SCHEMA;

    public static KBExportType from(String model) {
        // The name is not upper-cased, so "preinsert" throws IllegalArgumentException and only
        // exact names such as "INCLUDE_META" match.
        return KBExportType.valueOf(model);
    }

    public static String getFriendlyName(String kbExportType) {
        switch (from(kbExportType)) {
            case PREINSERT:
                return ResManager.loadKDString("仅预插数据", "KBExportType_auto_1", "ai-gai-plugin", new Object[0]);
            case INCLUDE_META:
                return ResManager.loadKDString("含元数据", "KBExportType_auto_2", "ai-gai-plugin", new Object[0]);
            case INCLUDE_META_SCHEMA:
                return ResManager.loadKDString("含元数据和建表语句", "KBExportType_auto_3", "ai-gai-plugin", new Object[0]);
        }
        // Unknown names already throw inside from, so this runs only for a constant the switch has
        // no case for.
        throw new KDBizException(ResManager.loadKDString("未知的导出类型：%1$s", "KBExportType_auto_4", "ai-gai-plugin", new Object[] { kbExportType }));
    }
}
