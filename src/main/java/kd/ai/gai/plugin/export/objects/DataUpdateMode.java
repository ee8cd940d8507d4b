/*
 * DataUpdateMode lists two update modes and turns their names, in any letter case, into constants
 * and localized labels.
 */
package kd.ai.gai.plugin.export.objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public enum DataUpdateMode {
    FORCE_UPDATE,
    INSERT_NOT_EXISTS;

    public static DataUpdateMode from(String model) {
        // Upper-casing makes "force_update" resolve to FORCE_UPDATE; unknown names make valueOf
        // throw IllegalArgumentException.
        return DataUpdateMode.valueOf(model.toUpperCase());
    }

    public static String getFriendlyName(String updateMode) {
        switch (from(updateMode)) {
            case FORCE_UPDATE:
                return ResManager.loadKDString("强制更新", "DataUpdateMode_auto_1", "ai-gai-plugin", new Object[0]);
            case INSERT_NOT_EXISTS:
                return ResManager.loadKDString("仅仅插入不存在数据", "DataUpdateMode_auto_2", "ai-gai-plugin", new Object[0]);
        }
        // Unknown names already throw inside from, so this runs only for a constant the switch has
        // no case for.
        throw new KDBizException(ResManager.loadKDString("不支持的数据更新模式：%1$s", "DataUpdateMode_auto_3", "ai-gai-plugin", new Object[] { updateMode }));
    }
}
