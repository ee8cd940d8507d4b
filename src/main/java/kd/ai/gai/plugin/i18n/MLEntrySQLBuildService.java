/*
 * Produces a preinsert SQL script on the aidb route for one record's translation data. The script
 * holds the T_GAI_JSON_MLANG rows with the given pkid, then, if any exist, their
 * T_GAI_JSON_MLANG_L rows for the requested locale and zh_CN. Each part is generated by
 * PreInsDataScriptBuilder and appended in that order.
 */
package kd.ai.gai.plugin.i18n;

import java.util.Map;

import kd.ai.gai.plugin.i18n.objects.MLResourceType;
import kd.ai.gai.plugin.i18n.objects.MLangEnum;
import kd.ai.gai.plugin.i18n.objects.dyn.GaiJsonMLang;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.sqlscript.PreInsDataScriptBuilder;

public class MLEntrySQLBuildService {

    public String build(MLResourceType resourceType, long pkId, MLangEnum lang){

        String table = "T_GAI_JSON_MLANG";
        String[] fields = GaiJsonMLang.allMainFields;
        String where = String.format("fpkid=%s",pkId);

        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append(buildTablePreInsLine(table,fields,where));

        // Collects the fid values of those main rows as a comma list, e.g. 11,12,13; the trailing
        // comma is trimmed.
        String fidStr = DB.query(DBRoute.of("aidb"), "select fid from " + table +" where fpkid="+pkId, rs ->{
            StringBuilder sb = new StringBuilder();
            while (rs.next()) {
                long fid = rs.getLong("fid");
                sb.append(fid).append(",");
            }
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
            return sb.toString();
        });

        // With no main rows the language table part is skipped, since an empty in list is not
        // valid SQL.
        if (fidStr.length() > 0 ) {
            table = "T_GAI_JSON_MLANG_L";
            fields = GaiJsonMLang.allLangFields;
            where =  "fid in ("+fidStr+")" + " and (flocaleid='"+ lang.getValue() + "' or flocaleid='zh_CN')";
            sqlBuilder.append(buildTablePreInsLine(table,fields,where));
        }
        return sqlBuilder.toString();
    }

    public String buildTablePreInsLine(String table, String[] fields, String where){
        DBRoute dbRoute = DBRoute.of("aidb");
        String strFields = String.join(",", fields);
        String order = "";

        Map<String, Object> map = new PreInsDataScriptBuilder().genInsertSQLScript(dbRoute, table, strFields, where, order,"");
        // Returns an empty string when the builder yields no sql entry, so the caller appends
        // nothing for that table.
        if (map != null && !map.isEmpty() && map.get("sql")!=null) {
            return (String)map.get("sql");
        }
        return "";
    }
}
