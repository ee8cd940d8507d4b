// Host platform stand-in: the database access that creating and altering tables uses.
package kd.bos.metadata.dao;

import java.util.List;

import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;

public interface IAlterTableUtilDB {
    DbMetadataTable getTableSchema(String dbRouteKey, String tableName, boolean withPkInfo);

    boolean execute(DBRoute dbRoute, String sql, Object[] params);

    <T> T query(DBRoute dbRoute, String sql, ResultSetHandler<T> rh);

    int[] executeBatch(DBRoute dbRoute, String sql, List<Object[]> paramsList);
}
