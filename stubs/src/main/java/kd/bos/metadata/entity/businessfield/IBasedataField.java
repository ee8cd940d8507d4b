// Host platform stand-in: a field referring to a basedata entity.
package kd.bos.metadata.entity.businessfield;

public interface IBasedataField {
    String getBaseEntityId();
}
