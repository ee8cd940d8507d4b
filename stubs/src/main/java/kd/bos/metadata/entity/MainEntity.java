// Host platform stand-in: the main entity of designer metadata: its key type (0 text) and main org.
package kd.bos.metadata.entity;

public class MainEntity extends Entity<Object, Object> {
    private int pkType;
    private String mainOrg;

    public int getPkType() {
        return pkType;
    }

    public String getMainOrg() {
        return mainOrg;
    }
}
