// Host platform stand-in: the schema of a custom control: its schema ids, ISV and module.
package kd.bos.entity;

public class CtlSchemaInfo {
    private final String schemaId;
    private final String schemaName;
    private final String isv;
    private final String module;

    public CtlSchemaInfo(String schemaId, String schemaName, String isv, String module) {
        this.schemaId = schemaId;
        this.schemaName = schemaName;
        this.isv = isv;
        this.module = module;
    }

    public String getSchemaId() { return schemaId; }
    public String getSchemaName() { return schemaName; }
    public String getIsv() { return isv; }
    public String getModule() { return module; }
}
