// Host platform stand-in: the licence service. It grants no licence; the edition is domestic.
package kd.bos.servicehelper.license;

public class LicenseServiceHelper {
}
