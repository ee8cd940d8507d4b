// Host platform stand-in: a sub-entry (an entry under an entry row).
package kd.bos.metadata.entity;

public class SubEntryEntity extends EntryEntity {
}
