// Host platform stand-in: reads a table's schema from the database (null when it has no such table).
package kd.bos.metadata.dao;

import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class AlterTableUtil {
    public static DbMetadataTable getTableSchema(String dbRouteKey, String tableName) {
        return getTableSchema(dbRouteKey, tableName, false);
    }

    public static DbMetadataTable getTableSchema(String dbRouteKey, String tableName, boolean withPkInfo) {
        DBRoute route = DBRoute.of(dbRouteKey);
        if (!DB.exitsTable(route, tableName)) {
            return null;
        }
        DbMetadataTable table = new DbMetadataTable();
        for (String name : DB.getColumnNames(route, tableName)) {
            table.getColumns().add(new DbMetadataColumn(name));
        }
        if (withPkInfo) {
            for (String pk : DB.getPrimaryKeys(route, tableName)) {
                table.setPrimaryKey(new DbMetadataColumn(pk));
            }
        }
        return table;
    }
}
