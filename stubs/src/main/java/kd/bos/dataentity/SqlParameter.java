// Host platform stand-in: a parameter of a SQL statement: its name, java.sql.Types code and value.
// The store binds parameters in order.
package kd.bos.dataentity;

public class SqlParameter {
    private String name;
    private int dbType;
    private Object value;

    public SqlParameter() {
    }

    public SqlParameter(String name, int dbType, Object value) {
        this.name = name;
        this.dbType = dbType;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public int getDbType() {
        return dbType;
    }

    public Object getValue() {
        return value;
    }
}
