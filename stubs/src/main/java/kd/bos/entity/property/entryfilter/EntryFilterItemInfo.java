// Host platform stand-in: one condition of an entry filter: a value compared with the row's display
// fields (every field of the row when none is named).
package kd.bos.entity.property.entryfilter;

public class EntryFilterItemInfo {
    private final String entryKey;
    private final Object value;
    private final String compareType;
    private String[] displayProps = new String[0];

    public EntryFilterItemInfo(String entryKey, Object value, String compareType) {
        this.entryKey = entryKey;
        this.value = value;
        this.compareType = compareType;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public Object getValue() {
        return value;
    }

    public String getCompareType() {
        return compareType;
    }

    public String[] getDisplayProps() {
        return displayProps;
    }

    public void setDisplayProps(String[] displayProps) {
        this.displayProps = displayProps;
    }
}
