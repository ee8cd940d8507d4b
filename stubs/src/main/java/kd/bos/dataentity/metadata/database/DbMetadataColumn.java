// Host platform stand-in: a column of a table's schema.
package kd.bos.dataentity.metadata.database;

public class DbMetadataColumn {
    private final String name;

    public DbMetadataColumn(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
