// Host platform stand-in: the type of a sub-entry's rows.
package kd.bos.entity;


public class SubEntryType extends EntryType {
    public SubEntryType() {
    }

    public SubEntryType(String name) {
        super(name);
    }
}
