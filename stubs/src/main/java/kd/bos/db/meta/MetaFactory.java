// Host platform stand-in: reads the columns of a table from the database's own metadata.
package kd.bos.db.meta;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.xdb.tablemanager.meta.Column;
import standin.Store;

public class MetaFactory {
    public static MetaFactory getMeta(DBType type) {
        return new MetaFactory();
    }

    public List<Column> queryColumns(DBRoute route, String table) {
        List<Column> columns = new ArrayList<>();
        for (Object[] r : Store.rows("SELECT COLUMN_NAME, DATA_TYPE FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = 'PUBLIC'"
                + " AND TABLE_NAME = UPPER(?) ORDER BY ORDINAL_POSITION", table)) {
            columns.add(new Column((String) r[0], (String) r[1]));
        }
        return columns;
    }
}
