package kd.ai.gai.core.service.config;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 参数配置服务：按编码读取 gai_param_config 的值
 */
public class GaiParamConfigService {

    public static String getConfigValue(String number) {
        DynamicObject config = QueryServiceHelper.queryOne("gai_param_config", "value", new QFilter[] {new QFilter("number", "=", number)});
        return config == null ? null : config.getString("value");
    }

    /**
     * 没有配置或值为空时取默认值
     */
    public static String getConfigValue(String number, String defaultValue) {
        String value = getConfigValue(number);
        return value == null || value.isEmpty() ? defaultValue : value;
    }
}
