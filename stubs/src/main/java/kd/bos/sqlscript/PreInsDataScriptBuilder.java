// Host platform stand-in: builds the pre-insert data script of a table's rows (read from the one
// store): for each row a DELETE by its primary key, then its INSERT.
package kd.bos.sqlscript;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import standin.Store;

public class PreInsDataScriptBuilder {
    /** Map "sql" holds the script of the rows of table (fields, where and order as SQL texts). */
    public Map<String, Object> genInsertSQLScript(DBRoute dbRoute, String table, String fields, String where, String order, String prefix) {
        String sql = "SELECT " + fields + " FROM " + table + (isBlank(where) ? "" : " WHERE " + where)
                + (isBlank(order) ? "" : " ORDER BY " + order);
        List<String> keys = new ArrayList<>();
        String script = DB.query(dbRoute, sql, rs -> {
            try (ResultSet pk = Store.connection().getMetaData().getPrimaryKeys(null, null, table.toUpperCase())) {
                while (pk.next()) {
                    keys.add(pk.getString("COLUMN_NAME"));
                }
            }
            ResultSetMetaData meta = rs.getMetaData();
            List<String> cols = new ArrayList<>();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                cols.add(meta.getColumnName(i));
            }
            StringBuilder sb = new StringBuilder();
            while (rs.next()) {
                List<String> values = new ArrayList<>();
                List<String> keyConditions = new ArrayList<>();
                for (int i = 1; i <= cols.size(); i++) {
                    String value = literal(rs.getObject(i));
                    values.add(value);
                    if (keys.contains(cols.get(i - 1))) {
                        keyConditions.add(cols.get(i - 1) + " = " + value);
                    }
                }
                if (!keyConditions.isEmpty()) {
                    sb.append("DELETE FROM ").append(table).append(" WHERE ").append(String.join(" AND ", keyConditions)).append(";\n");
                }
                sb.append("INSERT INTO ").append(table).append(" (").append(String.join(", ", cols)).append(") VALUES (")
                        .append(String.join(", ", values)).append(");\n");
            }
            return sb.toString();
        });
        Map<String, Object> map = new HashMap<>();
        map.put("sql", script);
        return map;
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String literal(Object v) {
        if (v == null) {
            return "NULL";
        }
        if (v instanceof Number) {
            return v.toString();
        }
        return "'" + v.toString().replace("'", "''") + "'";
    }
}
