/*
 * Keeps named parameter values in gai_param_config, one row per number. It reads a value with an
 * optional default, writes a value and creates the row when needed, and deletes a row so readers
 * fall back to their defaults.
 */
package kd.ai.gai.core.service.config;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 参数配置服务：按编码读取 gai_param_config 的值
 */
public class GaiParamConfigService {

    public static String getConfigValue(String number) {
        DynamicObject config = QueryServiceHelper.queryOne("gai_param_config", "value", new QFilter[] {new QFilter("number", "=", number)});
        // Null when no row has this number.
        return config == null ? null : config.getString("value");
    }

    /**
     * 没有配置或值为空时取默认值
     */
    public static String getConfigValue(String number, String defaultValue) {
        String value = getConfigValue(number);
        // An empty string counts as unset, so "" also yields the default.
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    /**
     * 保存配置项的值（没有时新建）；name 为空时保留原名称。
     */
    public static void save(String number, String value, String name) {
        DynamicObject config = BusinessDataServiceHelper.loadSingle("gai_param_config", "number,name,value",
                new QFilter[] {new QFilter("number", "=", number)});
        if (config == null) {
            config = BusinessDataServiceHelper.newDynamicObject("gai_param_config");
            // number is set only on a new row; an existing row is found by it.
            config.set("number", number);
        }
        if (name != null) {
            config.set("name", name);
        }
        // value is always written, even when it is null.
        config.set("value", value);
        SaveServiceHelper.save(new DynamicObject[] {config});
    }

    /**
     * 删除配置项（恢复默认）。
     */
    public static void delete(String number) {
        DeleteServiceHelper.delete("gai_param_config", new QFilter[] {new QFilter("number", "=", number)});
    }
}
