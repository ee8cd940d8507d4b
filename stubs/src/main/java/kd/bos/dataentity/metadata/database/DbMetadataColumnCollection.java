// Host platform stand-in: the columns of a table's schema, found by name (ignoring case).
package kd.bos.dataentity.metadata.database;

import java.util.ArrayList;

import kd.bos.dataentity.RefObject;

public class DbMetadataColumnCollection extends ArrayList<DbMetadataColumn> {
    private static final long serialVersionUID = 1L;
    private final DbMetadataTable owner;

    public DbMetadataColumnCollection(DbMetadataTable owner) {
        this.owner = owner;
    }

    public boolean TryGetValue(String name, RefObject<DbMetadataColumn> column) {
        for (DbMetadataColumn c : this) {
            if (c.getName().equalsIgnoreCase(name)) {
                column.argvalue = c;
                return true;
            }
        }
        return false;
    }
}
