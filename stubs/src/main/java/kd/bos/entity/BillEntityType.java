// Host platform stand-in: the type of a bill entity.
package kd.bos.entity;


public class BillEntityType extends MainEntityType {
    public BillEntityType() {
    }

    public BillEntityType(String name) {
        super(name);
    }
}
