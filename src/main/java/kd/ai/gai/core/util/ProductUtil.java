package kd.ai.gai.core.util;

/**
 * 产品的类型：设置 "gai.productType"（默认 "cosmic"）。
 */
public class ProductUtil {
    public static String getProductType() {
        return System.getProperty("gai.productType", "cosmic");
    }

    public static boolean isGalaxyProduct() {
        return "galaxy".equals(getProductType());
    }
}
