// Host platform stand-in: the licence service. It grants no licence; the edition is domestic.
package kd.bos.servicehelper.license;

public class LicenseServiceHelper {
    /** The ids of the business objects of an entity that a licence covers: none. */
    public static java.util.Set<Long> getLicensedBizIds(String entity, java.util.Set<Long> ids) {
        return new java.util.HashSet<>();
    }

    /** The installed product's licence information (productNo, prodInstCode, productversion): none is installed. */
    public static java.util.Map<String, String> getProductInfo() {
        return new java.util.HashMap<>();
    }
}
