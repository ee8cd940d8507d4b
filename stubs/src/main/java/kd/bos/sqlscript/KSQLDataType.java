// Host platform stand-in: the KSQL data type codes and their mapping from java.sql.Types:
// 0 CHAR, 1 VARCHAR, 2 NCHAR, 3 NVARCHAR, 6 BLOB, 7 CLOB, 8 NCLOB, 9 INT, 10 SMALLINT, 11 BIGINT,
// 12 DATETIME, 13 FLOAT, 14 DECIMAL, 15 XML.
package kd.bos.sqlscript;

import java.sql.Types;

public class KSQLDataType {
    public static int javaSqlType2KSQLDataType(int javaSqlType) {
        switch (javaSqlType) {
            case Types.CHAR:
                return 0;
            case Types.VARCHAR:
                return 1;
            case Types.NCHAR:
                return 2;
            case Types.NVARCHAR:
                return 3;
            case Types.BLOB:
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                return 6;
            case Types.CLOB:
            case Types.LONGVARCHAR:
                return 7;
            case Types.NCLOB:
            case Types.LONGNVARCHAR:
                return 8;
            case Types.INTEGER:
                return 9;
            case Types.SMALLINT:
            case Types.TINYINT:
            case Types.BOOLEAN:
            case Types.BIT:
                return 10;
            case Types.BIGINT:
                return 11;
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return 12;
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
                return 13;
            case Types.DECIMAL:
            case Types.NUMERIC:
                return 14;
            case Types.SQLXML:
                return 15;
            default:
                throw new IllegalArgumentException("不支持的数据类型: " + javaSqlType);
        }
    }
}
