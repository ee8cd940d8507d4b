/*
 * Reports whether the licensed product is the overseas edition by calling
 * LicenseServiceHelper.isOverSeaProduct through reflection, so this class still loads and runs
 * where that method is absent. A missing method or any failure during the call yields false
 * instead of an exception.
 */
package kd.ai.gai.plugin.utils;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * 跨版本兼容工具，统一封装低版本缺失的方法调用
 */
public class VersionCompatibilityUtils {
    private static final Log log = LogFactory.getLog(VersionCompatibilityUtils.class);

    public static boolean isOverSeaProduct() {
        try {
            Class<?> licenseServiceHelperClz = LicenseServiceHelper.class;
            Method isOverSeaProductMethod = licenseServiceHelperClz.getMethod("isOverSeaProduct");
            Object result;
            // A static method is invoked with a null target; otherwise a new helper instance is
            // made through its no-argument constructor and used as the target.
            if (Modifier.isStatic(isOverSeaProductMethod.getModifiers())) {
                result = isOverSeaProductMethod.invoke(null);
            } else {
                result = isOverSeaProductMethod.invoke(licenseServiceHelperClz.newInstance());
            }
            // Only a Boolean true counts, so a null or a non-Boolean return gives false.
            return Boolean.TRUE.equals(result);
        } catch (NoSuchMethodException ex) {
            log.debug("VersionCompatibilityUtils.isOverSeaProduct: method not found in current version, return false");
            return false;
        } catch (Exception ex) {
            log.error("VersionCompatibilityUtils.isOverSeaProduct: invoke error, return false", ex);
            return false;
        }
    }
}
