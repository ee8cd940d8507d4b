/*
 * Reads export switches from configuration, trying each key first with the current tenant id as
 * prefix, then globally, and finally falling back to the given default.
 */
package kd.ai.gai.plugin.export.ksqlbuilder;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.util.ConfigurationUtil;

/**
 * 导出数据配置项.
 */
public class ExportConfig {
    /**
     * Shared instance returned by current(); the protected constructor lets subclasses override
     * lookups.
     */
    private static final ExportConfig _current = new ExportConfig();

    protected ExportConfig() {
    }
    
    public static ExportConfig current() {
        return _current;
    }
    
    public boolean isKDDev() {
        // Defaults to false when neither a tenant nor a global key is set.
        return getBoolProperty("ai.export.kd.dev", false);
    }

    public boolean includeFieldsInfo() {
        return getBoolProperty("ai.export.kd.dev.includeFields", false);
    }
    
    protected int getIntProperty(String key, int defaultValue) {
        String value = getProperty(key, String.valueOf(defaultValue));
        // A non-numeric configured value makes parseInt throw NumberFormatException.
        return Integer.parseInt(value);
    }
    
    protected boolean getBoolProperty(String key, boolean defaultValue) {
        String value = getProperty(key, String.valueOf(defaultValue));
        // Only "true", in any case, gives true; any other text counts as false.
        return Boolean.parseBoolean(value);
    }
    
    protected String getSysProperty(String key, String defaultValue) {
        return ConfigurationUtil.getString(key, defaultValue);
    }
    
    // 先取租户级配置，再取全局配置，均为空时返回默认值
    protected String getProperty(String key, String defaultValue) {
        String tenantId = RequestContext.get().getTenantId();
        // For tenant t1 and key ai.export.kd.dev, the key looked up first is t1_ai.export.kd.dev.
        String pValue = ConfigurationUtil.getString(tenantId + "_" + key);
        if (StringUtils.isEmpty(pValue)) {
            pValue = ConfigurationUtil.getString(key);
        }
        if (StringUtils.isEmpty(pValue)) {
            return defaultValue;
        }
        return pValue;
    }
}
