/*
 * Reads and writes gai_param_config records keyed by number. getAppConfig returns the raw value,
 * and the keyed getAppConfigInfo parses it into a JSON object. The no-argument getAppConfigInfo
 * gathers every record. save updates the record for a number or creates it.
 */
package kd.ai.gai.core.n2aparam;

import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.util.StrUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 应用的配置项：按编码存在参数配置（gai_param_config）中的 JSON 对象。
 */
public class N2aParamConfig {
    private static final String ENTITY = "gai_param_config";

    /**
     * 配置项的 JSON 对象；没有或不是 JSON 对象时为 null。
     */
    public static JSONObject getAppConfigInfo(String key) {
        String value = getAppConfig(key);
        // Parses only after the text passes the JSON object check.
        return StrUtils.isValidJSONObject(value) ? JSONObject.parseObject(value) : null;
    }

    /**
     * 全部配置项：编码 → 值。
     */
    public static JSONObject getAppConfigInfo() {
        JSONObject configs = new JSONObject();
        // An empty filter array loads every record. Values stay raw strings rather than parsed
        // objects, and if a number repeats, the later record wins.
        for (DynamicObject config : BusinessDataServiceHelper.load(ENTITY, "number,value", new QFilter[0])) {
            configs.put(config.getString("number"), config.getString("value"));
        }
        return configs;
    }

    /**
     * 配置项的值；没有时为 null。
     */
    public static String getAppConfig(String key) {
        DynamicObject config = BusinessDataServiceHelper.loadSingle(ENTITY, "value", new QFilter[]{new QFilter("number", "=", key)});
        return config == null ? null : config.getString("value");
    }

    /**
     * 保存配置项（没有时新建）。
     */
    public static void save(String key, String value) {
        // Reusing the loaded record keeps one record per number; the value is replaced as a whole.
        DynamicObject config = BusinessDataServiceHelper.loadSingle(ENTITY, "number,value", new QFilter[]{new QFilter("number", "=", key)});
        if (config == null) {
            config = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            config.set("number", key);
        }
        config.set("value", value);
        SaveServiceHelper.save(new DynamicObject[]{config});
    }
}
