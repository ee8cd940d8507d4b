// ER graph engine stand-in (the maker's other product): an attribute that refers to another entity
// (an entry of its entity; AttributeOfFK for a foreign key).
package kd.ai.ergraph.schema;

public class RefEntityAttribute extends Attribute {
    private Entity refEntity;

    public Entity getRefEntity() {
        return refEntity;
    }

    public void setRefEntity(Entity refEntity) {
        this.refEntity = refEntity;
    }
}
