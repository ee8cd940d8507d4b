// Host platform stand-in: the ISV of this installation, from the setting "isv.id" (default "dev").
package kd.bos.isv;

public class ISVService {
    public static ISVInfo getISVInfo() {
        return new ISVInfo(System.getProperty("isv.id", "dev"));
    }
}
