// Host platform stand-in: a product's installed version.
package kd.bos.dbversion;

public class IndustryVersionInfo {
    private final String productNumber;
    private final String version;

    public IndustryVersionInfo(String productNumber, String version) {
        this.productNumber = productNumber;
        this.version = version;
    }

    public String getProductNumber() {
        return productNumber;
    }

    public String getVersion() {
        return version;
    }
}
