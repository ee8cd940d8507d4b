/*
 * Wraps database access by route key: running queries and KSQL, listing tables, columns and
 * primary keys, and building IN filters. queryIds ties these together. It finds the single primary
 * key, looks up the filter field's type to decide on quoting, builds the WHERE clause and collects
 * the key values as strings. The multi-language and multi-version lookups reuse it with the key
 * column fpkid. Several methods check that route keys and names are present and report problems as
 * IllegalArgumentException or KDBizException.
 */
package kd.ai.gai.plugin.export.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.meta.MetaFactory;
import kd.bos.dc.api.model.DBObject;
import kd.bos.dc.mc.LoginMCService;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.dao.AlterTableUtil;
import kd.bos.xdb.tablemanager.meta.Column;

public class DBUtils {

    /**
     * 执行sql
     * @param routeKey 数据路由 数据路由
     * @param sql 数据查询sql
     */
    public static DataSet queryData(String routeKey, String sql){
        return DB.queryDataSet("", DBRoute.of(routeKey),sql);
    }

    /**
     * 执行pk
     * @param dbRouteKey 数据路由 数据路由
     * @param tablename 数据tablename
     * @return List<String> 主键数组
     */
    public static List<String> queryPK(String dbRouteKey,String tablename){
        if(tablename.endsWith("_u")){ //多版本表的主键固定为fdataid
            return Collections.singletonList("fdataid");
        }
        // Any other table asks the database for its primary key columns, which can return more
        // than one for a composite key.
        return DB.getPrimaryKeys(DBRoute.of(dbRouteKey),tablename);
    }

    /**
     * 执行ksql
     * @param ksql ksql脚本
     */
    public static void executeKSql(String ksql){
        // Always runs on the aidb route, whatever route the caller's data came from.
        DB.execute(DBRoute.of("aidb"), ksql);
    }


    /**
     * ksql查询表名
     * @param dbRouteKey 数据路由 数据路由
     * @return List<String>数组
     */
    @SuppressWarnings("All")
    public static List<String> queryTables(String dbRouteKey){
        if(StringUtils.isEmpty(dbRouteKey)){
            throw new IllegalArgumentException("dbRouteKey is null");
        }
        String sql = "SELECT KSQL_TABNAME FROM KSQL_USERTABLES order by KSQL_TABNAME";
        return DB.query(DBRoute.of(dbRouteKey), sql, resultSet -> {
            // The fetch size only sets the initial capacity. Blank names and names starting with
            // pg_ are skipped, and the ORDER BY keeps the rest sorted by name.
            List<String> fids = new ArrayList<>(resultSet.getFetchSize());
            while (resultSet.next()) {
                String table = resultSet.getString(1);
                if(StringUtils.isNotBlank(table) && !table.startsWith("pg_")){
                    fids.add(resultSet.getString(1));
                }
            }
            return fids;
        });
    }

    /**
     * ksql查询字段名
     * @param dbRouteKey 数据路由 数据路由
     * @param tablename 表名
     * @return List<Column> 字段数组
     */
    public static List<Column> queryColumns(String dbRouteKey, String tablename){
        if(StringUtils.isEmpty(dbRouteKey)){
            throw new IllegalArgumentException("dbRouteKey is null");
        }
        if(StringUtils.isEmpty(tablename)){
            throw new IllegalArgumentException("tablename is null");
        }
        DBRoute dbRoute = DBRoute.of(dbRouteKey);
        // Column metadata comes from the metadata reader for the route's database type.
        return MetaFactory.getMeta(DB.getDBType(dbRoute)).queryColumns(dbRoute,tablename);

    }
    public static DbMetadataTable queryColumns2(String dbRouteKey, String tablename){
        return AlterTableUtil.getTableSchema(dbRouteKey,tablename);
    }

    /**
     * ksql查询字段名
     * @param dbRouteKey 数据路由 数据路由
     * @param tablename 表名
     * @return List<Column> 字段数组
     */
    public static List<Column> topColumns(String dbRouteKey, String tablename,int top){
        // top must not exceed the number of columns, or get throws IndexOutOfBoundsException; a
        // top of 0 returns an empty list.
        List<Column> allColumns = queryColumns(dbRouteKey,tablename);
        List<Column> ret = new ArrayList<>(top);
        for(int i = 0 ; i < top; i++){
            ret.add(allColumns.get(i));
        }
        return ret;
    }

    /**
     * 查询数据库路由信息
     * @return List<DBObject> 路由数组
     */
    public static List<DBObject> queryDBRouters(){
        try {
            // Any failure while listing the account's database instances is rethrown as a
            // localized KDBizException.
            return LoginMCService.create().getDbInstanceList(RequestContext.get().getAccountId());
        }catch (Exception e){
            throw new KDBizException(ResManager.loadKDString("查询数据库路由信息产生异常", "DBUtils_auto_1", "ai-gai-plugin"));
        }
    }

    /**
     * Column data types in this set, compared in lower case, are written unquoted in IN lists;
     * every other type is quoted as a string.
     */
    private static final Set<String> numericTypes = ArrayUtils.hashSet("int","int8","integer","tinyint", "smallint", "bigint",
            "numeric", "decimal", "float", "double", "real", "money","bit");

    /**
     * 字符串值处理
     * @param value 字符串值
     * @return 拼接'符号
     */
    private static String getStringCategoryVar(Object value){
        // Example: O'Neil becomes 'O''Neil'. A null value becomes '', an empty string literal
        // rather than NULL.
        return value == null ? "''" : "'" + value.toString().replace("'", "''") + "'";
    }

    /**
     * 构造过滤条件
     * @param routeKey 数据路由
     * @return sql eg:
     * fmasterid in (3463618,3463637,3501819)
     */
    public static String buildFieldWhere(String routeKey,String table,String field,Object[] values){
        // Null or empty values return "" instead of an empty IN list. queryIds rejects empty
        // values before calling, so it never reaches this branch.
        if(ArrayUtils.isNullOrEmpty(values)){
            return "";
        }
        List<Column> columns = queryColumns(routeKey,table);
        // The field is matched case-insensitively, and the clause uses the column name as the
        // database spells it.
        Column column = columns.stream().filter(c->c.getColumnName().equalsIgnoreCase(field)).findAny().
                orElseThrow(()-> new KDBizException(field + " is not exist"));
        StringBuilder sb = new StringBuilder();

        sb.append(column.getColumnName()).append(" in (");
        // Example: an int column fid with {1,2} gives "fid in (1,2)"; a varchar column fnumber
        // with {"a","b'c"} gives "fnumber in ('a','b''c')".
        if(numericTypes.contains(column.getDataType().toLowerCase())){
            sb.append(ArrayUtils.join(values));
        }else{
            sb.append(ArrayUtils.join(Arrays.stream(values).map(DBUtils::getStringCategoryVar).toArray()));
        }
        sb.append(")");

        return sb.toString();
    }

    /**
     * 查看字段类型是否是大文本
     * @param ksqlType 字段类型
     * @return boolean
     */
    public static boolean isBigTextField(int ksqlType){
        // Only codes 7, 8 and 15 count as big text; 15 is also the only code isXmlField accepts.
        return ksqlType == 7 || ksqlType == 8 || ksqlType == 15;
    }

    public static boolean isXmlField(int ksqlType){
        return ksqlType == 15;
    }


    /**
     * 查询多语言表的主码
     * @param routeKey 数据路由
     * @param table 表名
     * @param fk 关系字段
     * @param ids 限定值eg:fmasterid
     * @return 值集 String[]
     */
    public static String[] queryMultiLangTablePKs(String routeKey,String table,String fk,String[] ids){
        return queryMultiTable(routeKey,table,fk,ids);
    }

    /**
     * 查询多版本表的主码
     * @param routeKey 数据路由
     * @param table 表名
     * @param fk 关系字段
     * @param ids 限定值eg:fmasterid
     * @return 值集 String[]
     */
    public static String[] queryMultiBDTablePKs(String routeKey,String table,String fk,String[] ids){
            return queryMultiTable(routeKey,table,fk,ids);
    }

    private static String[] queryMultiTable(String routeKey,String table,String fk,String[] ids){
        // Both the multi-language and the multi-version lookups select fpkid as the key column.
        return queryIds(routeKey,table,"fpkid",fk,ids);
    }

    public static String[] queryIds(String routeKey, String table, String field, String[] values) {
        // Tables with a composite key are refused. A table whose key list is empty makes get(0)
        // throw IndexOutOfBoundsException. A _u table always resolves to fdataid.
        List<String> pkfields = queryPK(routeKey,table);
        if(pkfields.size() > 1){
            throw new KDBizException("table "+table + " has more than one pk field");
        }
        return queryIds(routeKey,table,pkfields.get(0),field,values);

    }

    public static String[] queryIds(String routeKey, String table,String pkfield, String field, String[] values) {
        if (kd.bos.dataentity.utils.ArrayUtils.isEmpty(values)) {
            throw new KDBizException("field Values is null");
        }

        if (StringUtils.isEmpty(routeKey)) {
            throw new KDBizException("routeKey is null");
        }

        if (StringUtils.isEmpty(table)) {
            throw new KDBizException("table is null");
        }

        if (StringUtils.isEmpty(field)) {
            throw new KDBizException("field is null");
        }
        // buildFieldWhere also checks that the field exists in the table, so an unknown field
        // fails with KDBizException before any query runs.
        String sql = "SELECT "+pkfield+" FROM " + table + " WHERE " + buildFieldWhere(routeKey,table,field,values);
        return DB.query(DBRoute.of(routeKey), sql, resultSet -> {
            List<String> pks = new ArrayList<>(10);

            while (resultSet.next()) {
                // The first column of each row is read as a string, so numeric keys come back as
                // decimal text, in the order the database returns them.
                pks.add(resultSet.getString(1));
            }
            return pks.toArray(new String[]{});
        });
    }
}
