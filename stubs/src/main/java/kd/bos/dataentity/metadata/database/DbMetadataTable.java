// Host platform stand-in: the schema of a database table: its columns and primary key.
package kd.bos.dataentity.metadata.database;

public class DbMetadataTable {
    private DbMetadataColumnCollection columns = new DbMetadataColumnCollection(this);
    private DbMetadataColumn primaryKey;

    public DbMetadataColumnCollection getColumns() {
        return columns;
    }

    public void setColumns(DbMetadataColumnCollection columns) {
        this.columns = columns;
    }

    public void setPrimaryKey(DbMetadataColumn primaryKey) {
        this.primaryKey = primaryKey;
    }
}
