// Host platform stand-in: a field stored in a database column: the column's name, type and default.
package kd.bos.metadata.entity.commonfield;

import java.util.List;

import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.db.SqlObject;

public interface IDBField {
    String getFieldName();

    int getFieldDBType();

    int getFieldLen();

    int getPrecision();

    int getScale();

    String getDBDefValue();

    boolean isPrivacyField();

    boolean isEncrypt();

    String getEncryptFieldName();

    void generateFieldsComment(String tableName, List<String> sqls);

    void addAlterTableField(List<SqlObject> sqlList, String tableName, DbMetadataTable tableSchema);

    /** The column definition of a field: "NAME NVARCHAR(LEN) DEFAULT(' ') NOT NULL". */
    static String genFieldDesc(Field<?> field) {
        return field.getFieldName() + " NVARCHAR(" + field.getFieldLen() + ") DEFAULT(' ') NOT NULL";
    }
}
