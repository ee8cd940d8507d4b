// Host platform stand-in: translates a KSQL statement into a database's dialect (3 SQL Server,
// 5 PostgreSQL, 6 MySQL, 8 Oracle): timestamp literals {ts'..'} and the "IF NOT EXISTS (query)
// statement" guard; the rest of the text is standard SQL and stays as it is.
package kd.bos.ksql;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.ksql.exception.SqlTranslateException;
import kd.bos.ksql.formater.FormatOptions;

public class TransUtil {
    private static final Pattern TS = Pattern.compile("\\{ts'([^']*)'\\}");

    /**
     * This stub ignores options, so the output is never laid out by them.
     */
    public static String translate(String ksql, int dbType, FormatOptions options) throws SqlTranslateException {
        if (dbType != 3 && dbType != 5 && dbType != 6 && dbType != 8) {
            throw new SqlTranslateException("不支持的数据库类型: " + dbType);
        }
        Matcher m = TS.matcher(ksql.trim());
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String ts = dbType == 5 ? "TIMESTAMP '$1'" : dbType == 8 ? "TO_TIMESTAMP('$1', 'YYYY-MM-DD HH24:MI:SS')" : "'$1'";
            m.appendReplacement(sb, ts);
        }
        m.appendTail(sb);
        String sql = sb.toString();
        if (sql.endsWith(";")) {
            sql = sql.substring(0, sql.length() - 1).trim();
        }
        if (dbType == 3 || !sql.toUpperCase().startsWith("IF NOT EXISTS")) {
            return sql;
        }
        int close = closingParen(sql, sql.indexOf('('));
        String test = sql.substring(sql.indexOf('(') + 1, close);
        String statement = sql.substring(close + 1).trim();
        String nl = System.lineSeparator();
        switch (dbType) {
            case 5:
                return "DO $$ BEGIN IF NOT EXISTS (" + test + ") THEN " + statement + "; END IF; END $$";
            case 6:
                return "CREATE PROCEDURE ksql_guard() BEGIN IF NOT EXISTS (" + test + ") THEN " + statement + "; END IF; END" + nl
                        + "CALL ksql_guard()" + nl + "DROP PROCEDURE ksql_guard";
            default:
                return "BEGIN FOR r IN (SELECT 1 FROM DUAL WHERE NOT EXISTS (" + test + ")) LOOP " + statement + "; END LOOP; END;";
        }
    }

    private static int closingParen(String s, int open) throws SqlTranslateException {
        int depth = 0;
        for (int i = Math.max(open, 0); i < s.length(); i++) {
            if (s.charAt(i) == '(') {
                depth++;
            } else if (s.charAt(i) == ')' && --depth == 0) {
                return i;
            }
        }
        throw new SqlTranslateException("括号不配对: " + s);
    }
}
