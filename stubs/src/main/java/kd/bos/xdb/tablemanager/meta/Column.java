// Host platform stand-in: a column of a database table: its name and data type.
package kd.bos.xdb.tablemanager.meta;

public class Column {
    private final String columnName;
    private final String dataType;

    public Column(String columnName, String dataType) {
        this.columnName = columnName;
        this.dataType = dataType;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getDataType() {
        return dataType;
    }
}
