// Host platform stand-in: a field of designer metadata: its column, table and database fields.
package kd.bos.metadata.entity.commonfield;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.dataentity.RefObject;
import kd.bos.db.SqlObject;
import kd.bos.db.SqlParameter;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;

public class Field<T> extends EntityItem<T> implements IDBField {
    private String fieldName;
    private int fieldDBType = java.sql.Types.NVARCHAR;
    private int fieldLen = 50;
    private boolean ext;

    public String getFieldName() {
        return fieldName;
    }

    /** The table of the field: its entity's table. */
    public String getTableName(Entity<?, ?> entity) {
        return entity.getTableName();
    }

    public List<IDBField> getDBFields() {
        List<IDBField> list = new ArrayList<>();
        list.add(this);
        return list;
    }

    public boolean isExt() {
        return ext;
    }

    public int getFieldDBType() {
        return fieldDBType;
    }

    public int getFieldLen() {
        return fieldLen;
    }

    public int getPrecision() {
        return 0;
    }

    public int getScale() {
        return 0;
    }

    public String getDBDefValue() {
        return " ";
    }

    public boolean isPrivacyField() {
        return false;
    }

    public boolean isEncrypt() {
        return false;
    }

    public String getEncryptFieldName() {
        return null;
    }

    public void generateFieldsComment(String tableName, List<String> sqls) {
        sqls.add(String.format("COMMENT ON COLUMN %s.%s IS '%s';", tableName, fieldName, getName()));
    }

    public void addAlterTableField(List<SqlObject> sqlList, String tableName, DbMetadataTable tableSchema) {
        if (!tableSchema.getColumns().TryGetValue(fieldName, new RefObject<DbMetadataColumn>())) {
            sqlList.add(new SqlObject("ALTER TABLE " + tableName + " ADD " + IDBField.genFieldDesc(this) + ";", new SqlParameter[0]));
        }
    }
}
