// Host platform stand-in: plain SQL on a database route, run on the one store (standin.Store).
package kd.bos.db;

import java.sql.ResultSet;
import java.sql.Statement;

import standin.Store;

public class DB {
    public static long genLongId(String table) {
        return Store.nextId();
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return Store.update(sql, params);
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        try (Statement st = Store.connection().createStatement(); ResultSet rs = st.executeQuery(sql)) {
            return handler.handle(rs);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }
}
