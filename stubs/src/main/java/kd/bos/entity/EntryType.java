// Host platform stand-in: the type of an entry's rows.
package kd.bos.entity;


public class EntryType extends EntityType {
    public EntryType() {
    }

    public EntryType(String name) {
        super(name);
    }
}
