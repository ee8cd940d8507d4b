/*
 * Tells which product edition runs by reading the JVM system property gai.productType on every
 * call rather than caching it.
 */
package kd.ai.gai.core.util;

/**
 * 产品的类型：设置 "gai.productType"（默认 "cosmic"）。
 */
public class ProductUtil {
    /**
     * 产品类型：名称（设置中的取值）与说明。
     */
    public enum ProductType {
        COSMIC("cosmic", "标准产品"),
        GALAXY("galaxy", "企业产品");

        private final String name;
        private final String desc;

        ProductType(String name, String desc) {
            this.name = name;
            this.desc = desc;
        }

        public String getName() {
            return name;
        }

        public String getDesc() {
            return desc;
        }
    }

    public static ProductType getProductType() {
        // Only the exact, case-sensitive value "galaxy" selects GALAXY; a missing property,
        // "Galaxy" or any other text falls back to COSMIC.
        return "galaxy".equals(System.getProperty("gai.productType", "cosmic")) ? ProductType.GALAXY : ProductType.COSMIC;
    }

    public static boolean isGalaxyProduct() {
        return getProductType() == ProductType.GALAXY;
    }
}
