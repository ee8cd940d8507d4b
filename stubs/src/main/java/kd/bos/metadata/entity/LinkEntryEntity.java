// Host platform stand-in: the link entry of a bill (its source rows).
package kd.bos.metadata.entity;

public class LinkEntryEntity extends EntryEntity {
}
