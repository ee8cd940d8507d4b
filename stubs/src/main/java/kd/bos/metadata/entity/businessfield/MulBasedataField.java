// Host platform stand-in: a multi-select basedata field, stored in a table of its own.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class MulBasedataField extends Field<Object> implements IBasedataField {
    private String tableName;
    private String baseEntityId;

    public String getTableName() {
        return tableName;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
