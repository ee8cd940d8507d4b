// Host platform stand-in: an entry of designer metadata: its row key, parent key and sequence columns.
package kd.bos.metadata.entity;

public class EntryEntity extends Entity<Object, Object> {
    private String entryPkFieldName = "FEntryID";
    private String fkFieldName;
    private String seqFieldName = "FSeq";

    public String getEntryPkFieldName() {
        return entryPkFieldName;
    }

    public String getFkFieldName() {
        return fkFieldName;
    }

    public String getSeqFieldName() {
        return seqFieldName;
    }
}
