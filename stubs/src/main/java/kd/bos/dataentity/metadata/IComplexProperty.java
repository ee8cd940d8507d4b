// Host platform stand-in: a property that holds one referenced data entity (a basedata field).
package kd.bos.dataentity.metadata;

public interface IComplexProperty extends IDataEntityProperty {
    IDataEntityType getComplexType();
}
