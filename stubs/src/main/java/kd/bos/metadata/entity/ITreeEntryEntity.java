// Host platform stand-in: an entry whose rows form a tree.
package kd.bos.metadata.entity;

public interface ITreeEntryEntity {
    String getEntryParentPkFieldName();
}
