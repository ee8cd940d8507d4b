/*
 * Turns the rows of a table that has a single primary key into a SQL script that recreates them,
 * plus XML documents for large text columns that are kept out of the INSERT statements. A public
 * entry resolves the key column and the field list. genInsertScript then runs one SELECT filtered
 * by the requested ids, and its ResultSetHandler writes an INSERT for each row it reads. Each
 * INSERT is preceded by either a DELETE or an IF NOT EXISTS guard keyed on the primary key. getStr
 * renders each scalar value, applying database-specific literal wrapping, per-field replacement
 * values and zero or blank defaults. The result map holds the script under "sql" and, when any
 * long text exists, XML file names mapped to marshalled documents under "xml".
 */
package kd.ai.gai.plugin.export.ksqlbuilder;

import java.io.StringWriter;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import kd.ai.gai.plugin.export.objects.Column;
import kd.ai.gai.plugin.export.objects.DataUpdateMode;
import kd.ai.gai.plugin.export.objects.ExportTarget;
import kd.ai.gai.plugin.export.objects.LongTextData;
import kd.ai.gai.plugin.export.objects.LongTextDataCollection;
import kd.ai.gai.plugin.export.objects.PKColumn;
import kd.ai.gai.plugin.export.utils.DBUtils;
import kd.ai.gai.plugin.export.utils.DateUtils;
import kd.ai.gai.plugin.export.utils.MetaUtils;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.ResultSetHandler;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.sqlscript.KSQLDataType;

/**
 * 生成表所有字段插入数据库的脚本
 */
public class DataScriptBuilder {
	private static final Log log = LogFactory.getLog(DataScriptBuilder.class);// 记录日志
	/**
	 * Scale-2 zero written for set-null fields of types 13 and 14 and for zero decimals;
	 * BigDecimal.equals compares scale, so 0.00 matches it but 0 does not.
	 */
	private BigDecimal ZERO = new BigDecimal("0.00");

    private static final String WHERE = " WHERE ";

    // 字符串值中需要转义的字符
    private static final Map<Character, String> ESCAPE_MAP = new HashMap<>();

    static {
        // The single quote is doubled in SQL style while the other three entries use backslash
        // escapes, so a'b\c becomes a''b\\c through encodeString.
        ESCAPE_MAP.put('\'', "''");
        ESCAPE_MAP.put('\\', "\\\\");
        ESCAPE_MAP.put('\0', "\\0");
        ESCAPE_MAP.put((char) 26, "\\Z");
    }

	   /**
     * 生成插入起始数据的脚本
     *
     * @param strTableName 要生成数据的数据库表名
     * @param ids     指定要导出数据的主键值
	 * @param prefix  大字段数据文件名前缀
     * @return Map对象，包含SQL脚本和大字段数据
     */
    public final Map<String, Object> genInsertSQLScript(DBRoute dbRoute, String prefix, String strTableName, String strFields,
                                                        String[] ids, Map<String, Object> replaceValues, Set<String> setNullFields, DataUpdateMode updateMode){
        // The route key is needed for the primary-key lookup, the id WHERE builder and the long
        // text records, so a missing route or blank key is rejected before any query.
        if(dbRoute==null||StringUtils.isBlank(dbRoute.getRouteKey())){
            throw new KDException(BosErrorCode.bOS,
                    new Object[] { ResManager.loadKDString("DBRoute 不能为空！", "DataScriptBuilder_auto_8", "ai-gai-plugin", new Object[0])});
        }
        Map<String, String> filedMap = new LinkedHashMap<>(16);
        List<String> pkColNames = DBUtils.queryPK(dbRoute.getRouteKey(), strTableName);
        // Exactly one key column is required because genInsertScript filters by, and guards each
        // row on, a single key column taken from this set.
        if(pkColNames.size()!=1){
            log.error("Table "+strTableName+": primary key not defined or >1.");
            throw new KDException(
                    ResManager.loadKDString("表未定义主键或者>1，不能生成脚本！", "DataScriptBuilder_auto_1", "ai-gai-plugin",
                            new Object[0]));
        }

        // Key names are uppercased and put first in the ordered map so the key column is selected
        // even when strFields omits it.
        HashSet<String> mapPKCols = new HashSet<>(16);
        for (String col : pkColNames) {
            String consFields = col.toUpperCase();
            mapPKCols.add(consFields);
            filedMap.put(consFields, consFields);
        }
        // All spaces are stripped before splitting, so "FID, FNAME" yields FID and FNAME. A field
        // that differs from the key only in case is collapsed later by the uppercase set in
        // genInsertScript.
        String[] fields = strFields.replaceAll(" +","").split(",");
        for(String   field:fields){
            String[]    aliasFields     = new String[2];
            int indAlias = StringUtils.lastIndexOfIgnoreCase(field, " as ");
            if(indAlias>0){
                aliasFields[0]=field.substring(0, indAlias);
                aliasFields[1]=field.substring(indAlias+3);
            }else {
                int indSpace = field.lastIndexOf(' ');
                if(indSpace>0){
                    aliasFields[0]=field.substring(0, indSpace);
                    aliasFields[1]=field.substring(indSpace);
                }
            }
            if(StringUtils.isNotBlank(aliasFields[1])){
                filedMap.put(aliasFields[1], field);
            }else{
                filedMap.put(field, field);
            }
        }
        StringBuilder sqlFields = new StringBuilder();
        for (String field : filedMap.values()) {
            sqlFields.append(field).append(',');
        }
        if(sqlFields.length()==0){
            return null;
        }
        // Drops the trailing comma, e.g. "FID,FNAME," becomes "FID,FNAME".
        String consFields = sqlFields.substring(0, sqlFields.length() - 1);
        return genInsertScript(dbRoute, prefix, strTableName, mapPKCols, consFields, ids, replaceValues, setNullFields, updateMode);
    }

    /**
     * Builds "SELECT cols FROM table WHERE cond " and leaves the WHERE clause out when the
     * condition is blank, which selects every row.
     */
    private static String getDataSql(String strTableName, String strFieldList, String strWhere) {
        StringBuilder sb  = new StringBuilder();
        sb.append("SELECT ").append(strFieldList).append(" FROM ");
        sb.append(strTableName).append(' ');
        sb.append(StringUtils.isNotBlank(strWhere) ? (WHERE + strWhere) : "").append(' ');
        return sb.toString();
    }

    /**
     * 生成SQL头
     */
    private static void genHeadScript(String desc, StringBuilder sbScript) {
        sbScript.append("/****** Object:Data   ").append(desc).append("    Script Date: ");
        sbScript.append(new java.util.Date()).append(" ******/");
        sbScript.append(getLineSplitter());
    }

    // 换行字符串
    private static String getLineSplitter() {
        // Platform line separator, appended after each DELETE statement.
        return System.getProperty("line.separator");
    }
    /**
     * 生成插入起始数据的脚本
     *
     * @param strTableName 要生成数据的数据库表名
     * @param colFields    要导出数据的字段
     * @param mapPKCols    主键字段集合（大写字段名）
     * @param ids    指定要导出数据的主键值
	 * @param prefix  大字段数据文件名前缀
	 * @return Map对象，包含SQL脚本和大字段数据
     */
    private Map<String, Object> genInsertScript(DBRoute dbRoute, String prefix, final String strTableName, Set<String> mapPKCols, String colFields, final String[] ids, final Map<String, Object> replaceValues, final Set<String> setNullFields, DataUpdateMode updateMode) {
        // Column names are uppercased into a HashSet, which removes case duplicates but loses the
        // requested order. The INSERT column list is later read from result-set metadata, so it
        // follows the SELECT's actual order.
        String[] cols = colFields.split(",");
        HashSet<String> setCols = new HashSet<>();
        for (String colStr : cols) {
            setCols.add(colStr.toUpperCase());
        }
        String consFields = String.join(", ", setCols.toArray(new String[0]));
        // The caller has checked that there is only one key column; it drives both the id filter
        // and the per-row guard.
        String pkField = mapPKCols.iterator().next();

        final String strSQL = getDataSql(strTableName, consFields, DBUtils.buildFieldWhere(dbRoute.getRouteKey(), strTableName, pkField, ids));
          return DB.query(dbRoute, strSQL, new SqlParameter[0], new ResultSetHandler<Map<String, Object>>() {
            @Override
            public Map<String, Object> handle(ResultSet rs) throws KDException {
                try {
                    List<Column> columns = new ArrayList<>();
                    HashMap<String, Object> longTextDataFile = new HashMap<>();
                    // The INSERT header is built once from metadata and reused for every row;
                    // columns records which result indexes feed each VALUES list.
                    String strSQL = getInsertFieldSQL(strTableName, rs, columns);
                    StringBuilder sbScript = new StringBuilder();
                    // Remembers each emitted guard statement so that a key value seen twice can be
                    // detected.
                    Set<String> appendSql = new HashSet<>();
                    while (rs.next()) {
                        StringBuilder valuesSQL = new StringBuilder();
                        valuesSQL.append("VALUES (");
                        // Collects the current row's key column type and raw value for the guard,
                        // the long text records and the XML file name.
                        Map<String, Object[]> dictPK = new HashMap<>();

                        Map<String, String[]> dictLongTextCol = new HashMap<>();
                        for (Column col : columns) {

                            // A BLOB column aborts the whole export with an exception instead of
                            // being written.
                            if (col.getType()==6) {
                                throw new KDException(
                                        ResManager.loadKDString("不支持BLOB字段类型", "DataScriptBuilder_auto_2", "ai-gai-plugin", new Object[0]));
                            }

                            if (mapPKCols.contains(col.getName().toUpperCase())) {
                                // The raw object is kept so that toString later yields the key
                                // value used in guards and PKColumn records.
                                Object objValue = rs.getObject(col.getIndex());
                                dictPK.put(col.getName(), new Object[]{col.getType(), objValue});
                            }

                            String objValue = rs.getString(col.getIndex());
                            // Large text columns are kept out of VALUES, matching their omission
                            // from the INSERT column list, and stored with the tag "xml" or
                            // "nclob" for the XML document.
                            if (DBUtils.isBigTextField(col.getType())) {
                                if(DBUtils.isXmlField(col.getType())){
                                    dictLongTextCol.put(col.getName(), new String[]{objValue,"xml"});
                                } else{
                                    dictLongTextCol.put(col.getName(), new String[]{objValue,"nclob"});

                                }
                            } else {
                                // getStr renders one literal per column; the RefObject passed here
                                // is created for each call and is not read back in this loop.
                                valuesSQL.append(getStr(dbRoute, strTableName, col, rs, new RefObject<>(objValue), replaceValues, setNullFields)).append(',');
                            }
                        }
                        String strVal = valuesSQL.toString();
                        // Drops the trailing comma and closes the tuple, e.g. "VALUES ('a',1,"
                        // becomes "VALUES ('a',1); ".
                        strVal = strVal.substring(0, strVal.length() - 1) + "); ";
                        String sql = "";
                        // FORCE_UPDATE emits "DELETE FROM t WHERE key;" before the INSERT.
                        // INSERT_NOT_EXISTS emits "IF NOT EXISTS (SELECT 1 FROM t WHERE key) " so
                        // the INSERT runs only for an absent key. Any other mode fails.
                        if (updateMode == DataUpdateMode.FORCE_UPDATE) {
                            sql = DataScriptBuilder.appendDeleteScript(dictPK, strTableName);
                        } else if (updateMode == DataUpdateMode.INSERT_NOT_EXISTS) {
                            sql = DataScriptBuilder.appendNotExistsScript(dictPK, strTableName);

                        } else {
                            throw new KDException(
                                    ResManager.loadKDString("不支持的更新模式：%1$s", "DataScriptBuilder_auto_3", "ai-gai-plugin",
                                            new Object[]{updateMode}));
                        }
                        // A repeated guard means the same key value came back again; the loop then
                        // stops, so that row and every later row are left out of the script.
                        if (appendSql.contains(sql)) {
                            break;
                        }
                        appendSql.add(sql);
                        // Per row the script reads: guard, INSERT header, VALUES tuple, line
                        // break.
                        sbScript.append(sql);
                        sbScript.append(strSQL);
                        sbScript.append(strVal);
                        sbScript.append(System.lineSeparator());

                        LongTextDataCollection ltds = new LongTextDataCollection();

                        // One LongTextData is built for each non-blank large column, carrying the
                        // route key, table, column, text tag and the row's key columns so the
                        // value can be matched back to its row.
                        for (final  Map.Entry<String, String[]> item:dictLongTextCol.entrySet()){
                            if(StringUtils.isNotBlank(item.getValue()[0])){
                                LongTextData longTextData = new LongTextData();
                                longTextData.setDbKey(dbRoute.getRouteKey());
                                longTextData.setTable(strTableName);
                                longTextData.setColname(item.getKey());
                                longTextData.setTexttype(item.getValue()[1]);
                                List<PKColumn>  pkColumns = new ArrayList<>(16);
                                longTextData.setPkCol(pkColumns);
                                for(final Map.Entry<String, Object[]> pk : dictPK.entrySet()){
                                      PKColumn    pkColumn  = new PKColumn();
                                      pkColumn.setName(pk.getKey());
                                      pkColumn.setType((int) dictPK.get(pk.getKey())[0]);
                                      pkColumn.setValue(dictPK.get(pk.getKey())[1].toString());
                                      pkColumns.add(pkColumn);
                                }
                                longTextData.setData(item.getValue()[0]);
                                ltds.add(longTextData);
                            }
                        }

                        // Rows without long text produce no XML entry; otherwise a JAXB context is
                        // created for the row and the collection is marshalled into a StringWriter
                        // stored under its file name.
                        if (ltds.size() > 0) {
                            JAXBContext cont = JAXBContext.newInstance(LongTextDataCollection.class);
                            Marshaller marshaller = cont.createMarshaller();
                            StringWriter sw = new StringWriter();
                            marshaller.marshal(ltds, sw);;
                            String strxmlFileName = DataScriptBuilder.this.GetXmlFileName(prefix, strTableName, dictPK);
                            longTextDataFile.put(strxmlFileName, sw);
                        }


                    }
                    // The "xml" key is present only when at least one document was produced, so
                    // callers must handle its absence.
                    Map<String, Object> resultMap = new HashMap<>();
                    resultMap.put("sql", sbScript.toString());
                    if (!longTextDataFile.isEmpty()) {
                        resultMap.put("xml", longTextDataFile);
                    }
                    return resultMap;
                } catch (JAXBException | SQLException e) {
                    // JAXB and SQL failures are wrapped in a KDException carrying the SQL error
                    // code and the original message.
                    throw new KDException(e, BosErrorCode.sQL, new Object[]{String.format("Error:%s", e.getMessage())});
                }
            }
            // Reads metadata to build "INSERT INTO t(c1,c2,...) " and fills columns with each
            // name, result index and mapped type.
            private String getInsertFieldSQL(String strTableNamex, ResultSet rs, List<Column> columns)
                    throws SQLException {
                ResultSetMetaData resultSetMetaData = rs.getMetaData();
                int fieldCount = resultSetMetaData.getColumnCount();
                StringBuilder sb = new StringBuilder();
                sb.append("INSERT INTO ").append(strTableNamex).append("(");

                LongTextData longTextData = new LongTextData();
                for (int i = 1; i <= fieldCount; ++i) {
                    String fieldName = resultSetMetaData.getColumnName(i);
                    int colType = resultSetMetaData.getColumnType(i);
                    // Columns whose JDBC type is large text are skipped entirely. Those whose
                    // mapped type is large text enter columns but not the column list. The row
                    // loop applies the same mapped-type test, so the column list and the VALUES
                    // stay aligned.
                    if (!DBUtils.isBigTextField(colType)) {

                        Column col = new Column();
                        col.setName(fieldName);
                        String colTypeName = resultSetMetaData.getColumnTypeName(i);
                        // NUMBER columns with scale 0 are mapped by precision: 11 to 19 gives type
                        // 11 and up to 10 gives type 9, e.g. NUMBER(19,0) becomes 11 and
                        // NUMBER(10,0) becomes 9.
                        if (colType == 2 && "NUMBER".equals(colTypeName)
                                && resultSetMetaData.getScale(i) == 0) {
                            int precision = resultSetMetaData.getPrecision(i);
                            if (precision > 10 && precision <= 19) {
                                // 视为long
                                col.setType(11);
                            } else if (precision <= 10) {
                                // 视为int
                                col.setType(9);
                            }
                        }else if(colType == 12
                                && "text".equals(resultSetMetaData.getColumnTypeName(i))){
                            //兼容驱动无法识别text类型字段
                            col.setType(8);
                        }  else {
                            col.setType(KSQLDataType.javaSqlType2KSQLDataType(colType));
                        }
                        col.setIndex(i);
                        columns.add(col);
                        if (!DBUtils.isBigTextField(col.getType())) {
                            sb.append(fieldName).append(',');
                        }

                    }
                }
                String strInsertSQL = sb.toString();
                // Removes the trailing comma, e.g. "INSERT INTO t(A,B," becomes "INSERT INTO
                // t(A,B) ".
                String fieldName = strInsertSQL.substring(0, strInsertSQL.length() - 1) + ") ";
                return fieldName;
            }
        });
    }

    /**
     * With key FID of type 11 and value 100 this yields "IF NOT EXISTS (SELECT 1 FROM t WHERE FID
     * = 100) ", which prefixes the INSERT.
     */
    private static String appendNotExistsScript(Map<String, Object[]> dictPK, String strTableName) {
        StringBuilder sbScript = new StringBuilder();
        sbScript.append("IF NOT EXISTS (SELECT 1 FROM ").append(strTableName).append(WHERE);
        appendPKsWhere(sbScript, dictPK);
        sbScript.append(") ");
        return sbScript.toString();
    }

    /**
     * Yields e.g. "DELETE FROM t WHERE FID = 100;" plus a line break, so the following INSERT
     * replaces the row.
     */
    private static String appendDeleteScript(Map<String, Object[]> dictPK, String strTableName) {
        StringBuilder sbScript = new StringBuilder();
        sbScript.append("DELETE FROM ").append(strTableName);
        sbScript.append(WHERE);
        appendPKsWhere(sbScript, dictPK);
        sbScript.append(';').append(getLineSplitter());
        return sbScript.toString();
    }

    /**
     * Key conditions are joined with " and ". Types 0 to 3 are quoted with inner single quotes
     * doubled; other types are written bare. For example, value a'b of type 3 gives "FID =
     * 'a''b'".
     */
    private static void appendPKsWhere(StringBuilder sbScript, Map<String, Object[]> dictPK) {
        int i = 0;
        for (Map.Entry<String, Object[]> entry : dictPK.entrySet()) {
            if (i > 0) {
                sbScript.append(" and ");
            }
            int type = (int) entry.getValue()[0];
            String pkVal = entry.getValue()[1].toString();
            if (type == 0 || type == 1 || type == 2 || type == 3) {
                sbScript.append(entry.getKey()).append(" = '").append(pkVal.replace("'", "''")).append("'");
            } else {
                sbScript.append(entry.getKey()).append(" = ").append(pkVal);
            }
            ++i;
        }
    }

    /**
     * With one key value 100, strPKValue becomes "100_"; with several entries only the last one
     * iterated would remain. The parts ISV, optional prefix, table, version, time and key are
     * joined by underscores, e.g. ISV_t_x_ver_time_100_.xml when there is no prefix.
     */
    private String GetXmlFileName(String prefix, String strTableName, Map<String, Object[]> dictPK) {
        String strxmlFileName = "";
        String strPKValue = "";
        if(dictPK!=null){
            for(Iterator<Map.Entry<String, Object[]>> entryIterator=dictPK.entrySet().iterator();entryIterator.hasNext();){
                final Map.Entry<String, Object[]> entry=entryIterator.next();
                strPKValue = entry.getValue()[1].toString()+"_";
            }
        }

        String ver = MetaUtils.getAIVersion();
        String time = DateUtils.getNowString();
        if(StringUtils.isEmpty(prefix)){
            strxmlFileName = String.format("%s_%s_%s_%s_%s.xml",MetaUtils.getISV(),strTableName,ver,time,strPKValue);
        }else {
            strxmlFileName = String.format("%s_%s_%s_%s_%s_%s.xml",MetaUtils.getISV(),prefix,strTableName,ver,time,strPKValue);
        }
        return strxmlFileName;
    }

  /**
   * Empty text returns a single space, so the quoted literal becomes ' ' rather than ''. Otherwise
   * each character is copied, or replaced by its ESCAPE_MAP entry where one exists.
   */
  public static String encodeString(String text) {
        if (StringUtils.isEmpty(text)) {
            return " ";
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            String escaped = ESCAPE_MAP.get(c);
            if (escaped != null) {
                sb.append(escaped);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * 根据列类型得到SQL脚本
     *
     * @param tableName  数据库表名
     * @param col       列
     * @param rs        结果集
     * @param xmlValue  XML值
     * @return String SQL脚本
     * @throws SQLException 异常
     */
    private String getStr(DBRoute dbRoute, String tableName, Column col, ResultSet rs, RefObject<String> xmlValue, Map<String, Object> replaceValues, Set<String> setNullFields) throws SQLException {
        // A NULL column yields the bare keyword NULL unless replaceValues has an entry for it.
        // Because setNullFields is checked only after this test, a set-null field holding NULL
        // still gives NULL.
        boolean isNull = rs.getObject(col.getIndex()) == null;
        if (isNull && !replaceValues.containsKey(col.getName())) {
            return "NULL";
        } else {
            StringBuilder sb = new StringBuilder();
            int colType = col.getType();
            DBType dbtype = DB.getDBType(dbRoute);
            // The prefix opened here must match the suffix added at the end: N before the quote on
            // SQL Server, a plain quote for type 12 there, and {ts' ... '} for type 12 elsewhere.
            if (DBType.SQLServer == dbtype) {
                if (colType == 3 || colType == 8 || colType==2) {
                    sb.append('N');
                } else if (colType == 12) {
                    sb.append('\'');
                }
            } else {
                if (colType == 12) {
                    sb.append("{ts'");
                }
            }
            // Types 0, 1, 2, 3, 7 and 8 are enclosed in plain single quotes; type 12 relies on the
            // delimiters opened in the prefix step.
            boolean  withMark = colType == 3 || colType == 8 || colType==2 || colType == 1 || colType == 0 || colType == 7;
            if (withMark) {
                sb.append("'");
            }
            // Set-null fields replace the stored value with a type default: 0.00 for types 13 and
            // 14, 0 for 9 to 11, and a space inside quotes for 0 to 3. Any other type throws
            // IllegalArgumentException.
            if(setNullFields.contains(col.getName())){
                if(colType==14||colType==13){
                    sb.append(ZERO);
                }else if(colType==9||colType==10||colType==11){
                    sb.append(0);
                }else if(colType==0||colType==1||colType==2||colType==3){
                    sb.append(" ");
                }else {
                    throw new IllegalArgumentException("Unsupported class type: " + colType);
                }
            }else if (replaceValues.containsKey(col.getName()) && replaceValues.get(col.getName()) != null) {
                Object  replaceValue= replaceValues.get(col.getName());
                if (colType == 1 || colType == 2 || colType == 3) {
                    sb.append(encodeString(replaceValue.toString()));
                } else if (withMark || colType == 12) {
                    sb.append(replaceValue.toString().replace("'", "''"));
                } else {
                    sb.append(replaceValue) ;
                }

            } else if (colType == 14) {

                // toPlainString avoids exponent form, e.g. unscaled 1 with scale -3 prints 1000
                // instead of 1E+3.
                BigDecimal value = rs.getBigDecimal(col.getIndex());
                if (ZERO.equals(value)) {
                    sb.append(ZERO);
                } else {
                    sb.append(value.toPlainString());
                }
            }else if (colType == 15) {
                // The XML text, or '<xml></xml>' when absent, goes into xmlValue and nothing is
                // added to the literal itself.
                Object clob = rs.getSQLXML(col.getIndex());
                final String value = (clob == null) ? "'<xml></xml>'" : clob.toString();
                xmlValue.argvalue = value;
            }else if(colType == 8 || colType==7){
                Object clob;
                // DM is read with getString, other databases with getObject. Text of 1000
                // characters or more goes to xmlValue and only a space is written between the
                // quotes. Shorter text has its quotes doubled, and empty text becomes one space.
                if (dbtype==DBType.DM) {
                    clob = rs.getString(col.getIndex());
                } else {
                    clob = rs.getObject(col.getIndex());
                }
                if (clob!=null&&clob.toString().length()>=1000) {
                    final String value = clob.toString();
                    xmlValue.argvalue = value;
                    sb.append(' ');
                } else {
                    String value = (clob == null) ? "" : clob.toString();
                    value=value.replace("'", "''");
                    if(value.length()==0){
                        value=" ";
                    }
                    sb.append(value);
                }
            }else if(colType == 1|| colType==2 || colType==3 ){
                // Types 1 to 3 get encodeString's backslash escapes in addition to doubled quotes.
                String value  =   encodeString(rs.getString(col.getIndex()));
                sb.append(value);
            } else {
                if (colType == 12) {
                    java.util.Date objValue = rs.getTimestamp(col.getIndex());
                    String value;
                    if (objValue != null) {
                        // The pattern has two spaces between date and time and uses the default
                        // locale. A null timestamp becomes one space, ending as ' ' on SQL Server
                        // or {ts' '} elsewhere.
                        SimpleDateFormat sFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss", Locale.getDefault());
                        value = sFormat.format(objValue);
                    } else {
                        value = "";
                    }
                    value=value.replace("'", "''");
                    if(value.length()==0){
                        value=" ";
                    }
                    sb.append(value);
                } else if (colType == 6) {
                    Blob blob = rs.getBlob(col.getIndex());
                    byte[] bdata = blob.getBytes(1, (int) blob.length());
                    String s = new String(bdata, StandardCharsets.UTF_8);
                    xmlValue.argvalue="<![CDATA["+s+"]]>";
                    sb.append("NULL");
                }else {
                    // Any other type: a BigDecimal is printed without exponent; other values use
                    // toString with quotes doubled, and empty text becomes one space.
                    Object clob = rs.getObject(col.getIndex());
                    String value;
                    if(clob instanceof BigDecimal){
                        value=((BigDecimal)clob).toPlainString();
                    }else{
                        value = (clob == null) ? "" : clob.toString();
                        value=value.replace("'", "''");
                        if(value.length()==0){
                            value=" ";
                        }
                    }
                    sb.append(value);
                }
            }

            // Closes whatever delimiter the prefix step opened, so quoted types end with ' and
            // type 12 with ' on SQL Server or '} elsewhere.
            if (withMark) {
                sb.append("'");
            } else if (colType == 12) {
                sb.append(DBType.SQLServer == dbtype ? "'" : "'}");
            }

            return sb.toString();
        }
    }

    /**
     * Exports every column of the target's table. Key counts of none and of more than one are
     * rejected with separate messages. The column names are joined from table metadata, and the
     * call delegates with the target's prefix, ids, replacement and set-null fields plus the
     * context's update mode.
     */
    public Map<String, Object> genInsertSQLScript(ExportContext ctx, ExportTarget target) {
        String tableName = target.getTargetName();
        String routeKey = target.getRouteKey();
        List<String> idFields = DBUtils.queryPK(routeKey,tableName);
        if(idFields.size()>1){
            throw new KDBizException(ResManager.loadKDString("表%1$s超过1个主键","DataScriptBuilder_auto_9",  "ai-gai-plugin",  new Object[]{tableName}));
        }
        if(idFields.size()==0){
            throw new KDBizException(ResManager.loadKDString("表%1$s没有主键","DataScriptBuilder_auto_10",  "ai-gai-plugin",  new Object[]{tableName}));
        }
        List<kd.bos.xdb.tablemanager.meta.Column> columns = DBUtils.queryColumns(routeKey, tableName);
        String fields = columns.stream().map(kd.bos.xdb.tablemanager.meta.Column::getColumnName).collect(Collectors.joining(","));
        return genInsertSQLScript(DBRoute.of(routeKey),target.getPrefix(),tableName, fields, target.getExportIds(),target.getReplaceFields(),target.getSetNullFields(), ctx.getUpdateMode() );
    }


}
