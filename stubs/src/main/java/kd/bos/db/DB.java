// Host platform stand-in: plain SQL on a database route. Every route leads to the one H2 store
// (standin.Store) that the ORM helpers write. What the host's SQL dialect layer (KSQL) would
// translate is translated plainly for H2 here: a text may hold several statements separated by
// ";", a statement may be guarded by "IF NOT EXISTS (query)", and a closing ";" is dropped.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.SqlParameter;
import standin.Store;

public class DB {
    public static long genLongId(String table) {
        return Store.nextId();
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return Store.update(sql, params);
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        synchronized (Store.class) {
            try (PreparedStatement ps = Store.connection().prepareStatement(plain(sql))) {
                bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                }
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
            }
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return query(route, sql, rs -> {
            List<Row> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> values = new LinkedHashMap<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    values.put(rs.getMetaData().getColumnLabel(i).toUpperCase(), rs.getObject(i));
                }
                rows.add(new Row(values));
            }
            return new DataSet(rows);
        });
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        for (String statement : statements(sql)) {
            String guarded = statement;
            if (statement.toUpperCase().startsWith("IF NOT EXISTS")) {
                int close = closingParen(statement, statement.indexOf('('));
                String test = statement.substring(statement.indexOf('(') + 1, close);
                if (query(route, test, params, ResultSet::next)) {
                    continue;
                }
                guarded = statement.substring(close + 1).trim();
            }
            synchronized (Store.class) {
                try (PreparedStatement ps = Store.connection().prepareStatement(guarded)) {
                    bind(ps, params);
                    ps.execute();
                } catch (SQLException e) {
                    throw new IllegalStateException(e.getMessage() + " [" + guarded + "]", e);
                }
            }
        }
        return true;
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        int[] counts = new int[paramsList.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = Store.update(plain(sql), values(paramsList.get(i)));
        }
        return counts;
    }

    /**
     * In this stub the route is ignored and H2 is always returned, whereas the host answers with
     * the type of the database that the route leads to.
     */
    public static DBType getDBType(DBRoute route) {
        return DBType.H2;
    }

    public static boolean exitsTable(DBRoute route, String table) {
        return !Store.rows("SELECT 1 FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC' AND TABLE_NAME = UPPER(?)", table).isEmpty();
    }

    public static List<String> getColumnNames(DBRoute route, String table) {
        List<String> names = new ArrayList<>();
        for (Object[] r : Store.rows("SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = 'PUBLIC'"
                + " AND TABLE_NAME = UPPER(?) ORDER BY ORDINAL_POSITION", table)) {
            names.add((String) r[0]);
        }
        return names;
    }

    public static List<String> getPrimaryKeys(DBRoute route, String table) {
        List<String> keys = new ArrayList<>();
        synchronized (Store.class) {
            Connection conn = Store.connection();
            try {
                DatabaseMetaData meta = conn.getMetaData();
                try (ResultSet rs = meta.getPrimaryKeys(null, "PUBLIC", table.toUpperCase())) {
                    while (rs.next()) {
                        keys.add(rs.getString("COLUMN_NAME"));
                    }
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        return keys;
    }

    private static Object[] values(Object[] params) {
        Object[] values = new Object[params == null ? 0 : params.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = params[i] instanceof SqlParameter ? ((SqlParameter) params[i]).getValue() : params[i];
        }
        return values;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        Object[] values = values(params);
        for (int i = 0; i < values.length; i++) {
            ps.setObject(i + 1, values[i] instanceof Boolean ? ((Boolean) values[i] ? "1" : "0") : values[i]);
        }
    }

    private static String plain(String sql) {
        String s = sql.trim();
        return s.endsWith(";") ? s.substring(0, s.length() - 1) : s;
    }

    /** The statements of a text, split at the ";" outside quotes. */
    private static List<String> statements(String sql) {
        List<String> list = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        boolean quoted = false;
        for (char c : sql.toCharArray()) {
            if (c == '\'') {
                quoted = !quoted;
            }
            if (c == ';' && !quoted) {
                list.add(sb.toString().trim());
                sb.setLength(0);
            } else {
                sb.append(c);
            }
        }
        list.add(sb.toString().trim());
        list.removeIf(String::isEmpty);
        return list;
    }

    private static int closingParen(String s, int open) {
        int depth = 0;
        for (int i = open; i < s.length(); i++) {
            if (s.charAt(i) == '(') {
                depth++;
            } else if (s.charAt(i) == ')' && --depth == 0) {
                return i;
            }
        }
        throw new IllegalArgumentException("括号不配对: " + s);
    }
}
