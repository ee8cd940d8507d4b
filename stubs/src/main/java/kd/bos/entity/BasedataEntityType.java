// Host platform stand-in: the type of a basedata entity (as the host's, a kind of bill entity type:
// its header holds the fields).
package kd.bos.entity;


public class BasedataEntityType extends BillEntityType {
    public BasedataEntityType() {
    }

    public BasedataEntityType(String name) {
        super(name);
    }

    public String getNumberProperty() {
        return "number";
    }
}
