// Host platform stand-in: a split table of an entity ("<table>_<suffix>").
package kd.bos.metadata.entity;

public class SplitTable {
    private String suffix;

    public String getSuffix() {
        return suffix;
    }
}
