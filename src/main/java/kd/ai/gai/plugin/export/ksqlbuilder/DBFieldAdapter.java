/*
 * Turns one metadata field into the column-definition text of a CREATE TABLE statement.
 * buildCreateTableFieldSQL asks genFieldDesc for the main column. genFieldDesc hands the field's
 * name, JDBC type code, length, precision, scale and database default to the static buildFieldSQL.
 * buildCreateTableFieldSQL then adds nullable NCLOB columns for the field's privacy and encrypted
 * copies. buildFieldSQL picks one text template per java.sql.Types code and throws a
 * KDBizException for any code it does not list.
 */
package kd.ai.gai.plugin.export.ksqlbuilder;

import java.sql.Types;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.IDBField;

/**
 * Holds only the wrapped field, so each call rebuilds the same text from that field's current
 * metadata.
 */
public class DBFieldAdapter {
    // not null and default value.
    private final static String CHAR_NOTNULL = "%s CHAR(1) DEFAULT('%s') NOT NULL";
    private final static String VARCHAR_NOT_NULL = "%s VARCHAR(%s) DEFAULT('%s') NOT NULL";
    private final static String NVARCHAR_NOT_NULL = "%s NVARCHAR(%s) DEFAULT('%s') NOT NULL";
    private final static String NVARCHAR_DEFAULT_SQL = "%s NVARCHAR(50) DEFAULT(' ') NOT NULL";
    private final static String BIG_INT_NOTNULL = "%s BIGINT DEFAULT %s NOT NULL";
    private final static String INT_NOTNULL = "%s INT DEFAULT %s NOT NULL";
    private final static String DECIMAL_NOTNULL = "%s DECIMAL(%s,%s) DEFAULT %s NOT NULL";
    /**
     * This template already ends with a comma, because each extra column is appended after the
     * main column's own trailing comma.
     */
    private final static String NCLOB_NULL = "%s NCLOB NULL,";

    private final IDBField field;

    public DBFieldAdapter(IDBField field){
        this.field = field;
    }

    /**
     * Example: a privacy field "fname" of NVARCHAR type, length 100 and default ' ' gives "fname
     * NVARCHAR(100) DEFAULT(' ') NOT NULL,fname_pr NCLOB NULL,". The MulBasedataField check runs
     * only after the description is built, so buildFieldSQL can throw first for an unsupported
     * type.
     */
    public String buildCreateTableFieldSQL() {
        String fieldDesc = genFieldDesc(this.field);
        if(field instanceof MulBasedataField){
            throw new KDBizException("not support MulBasedataField");
        }

        StringBuilder sb = new StringBuilder();
        // A field without a name yields an empty string, and its privacy and encrypted columns are
        // skipped as well.
        if (fieldDesc.length() > 0) {
            sb.append(fieldDesc).append(",");
            if(field.isPrivacyField()){
                // 隐私字段
                sb.append(String.format(NCLOB_NULL,(field.getFieldName() + "_pr")));
            }
            if(field.isEncrypt()){
                sb.append(String.format(NCLOB_NULL,(field.getEncryptFieldName())));
            }
        }
        return sb.toString();
    }

    /**
     * desc build the column definition of one field, empty when the field has no name
     */
    private String genFieldDesc(IDBField field) {
        String fieldDesc = "";
        if (field.getFieldName() == null || field.getFieldName().isEmpty()) {
            return fieldDesc;
        }
        fieldDesc = buildFieldSQL(field.getFieldName(), field.getFieldDBType(), field.getFieldLen(),
                field.getPrecision(), field.getScale(), field.getDBDefValue());

        return fieldDesc;
    }


    /**
     * The string types quote the default exactly as given. The numeric types replace a blank
     * default with 0. For example, DECIMAL with precision 23, scale 10 and a blank default gives
     * "famount DECIMAL(23,10) DEFAULT 0 NOT NULL". The DATE, BLOB, NCLOB, SQLXML and 2022 cases
     * use only the name.
     */
    public static String buildFieldSQL(String fieldName, int fieldType, int fieldLength, int precision, int scale,
                                       String defaultValue) {
        switch (fieldType) {
            case Types.VARCHAR:
                return String.format(VARCHAR_NOT_NULL, fieldName, fieldLength, defaultValue);
            case Types.NVARCHAR:
                return String.format(NVARCHAR_NOT_NULL, fieldName, fieldLength, defaultValue);
            case Types.CHAR:
                return String.format(CHAR_NOTNULL, fieldName, defaultValue);
            case Types.DATE:
                // The DATE column gets neither a default nor NOT NULL, and the text keeps a
                // trailing space.
                return String.format("%s DATETIME ", fieldName);
            case Types.INTEGER:
                //int
                if (StringUtils.isBlank(defaultValue)) {
                    defaultValue = "0";
                }
                return String.format(INT_NOTNULL, fieldName, defaultValue);
            case Types.DECIMAL:
                if (StringUtils.isBlank(defaultValue)) {
                    defaultValue = "0";
                }
                return String.format(DECIMAL_NOTNULL, fieldName, precision, scale, defaultValue);
            case Types.BIGINT:
                if (StringUtils.isBlank(defaultValue)) {
                    defaultValue = "0";
                }
                return String.format(BIG_INT_NOTNULL, fieldName, defaultValue);
            case Types.BLOB:
                return String.format("%s BLOB NULL", fieldName);
            case Types.NCLOB:
                return String.format("%s NCLOB NULL", fieldName);
            case Types.SQLXML:
                return String.format("%s XMLTYPE NULL", fieldName);
            case 2022:// geography
                return String.format("%s GEOGRAPHY", fieldName);
            default:
                // An unlisted type code stops the whole build rather than dropping the column.
                throw new KDBizException("Not support dbfieldtype:" + fieldType);
        }
    }
}
