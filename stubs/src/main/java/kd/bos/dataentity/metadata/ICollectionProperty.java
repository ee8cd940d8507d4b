// Host platform stand-in: a property that holds a collection of data entities (an entry).
package kd.bos.dataentity.metadata;

public interface ICollectionProperty extends IDataEntityProperty {
    IDataEntityType getItemType();
}
