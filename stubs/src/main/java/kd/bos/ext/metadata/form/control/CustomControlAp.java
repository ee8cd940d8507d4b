// Host platform stand-in: the metadata of a custom control and its schema.
package kd.bos.ext.metadata.form.control;

import kd.bos.entity.CtlSchemaInfo;
import kd.bos.metadata.form.ControlAp;

public class CustomControlAp extends ControlAp {
    private CtlSchemaInfo ctlSchemaInfo;

    public CtlSchemaInfo getCtlSchemaInfo() { return ctlSchemaInfo; }
    public void setCtlSchemaInfo(CtlSchemaInfo ctlSchemaInfo) { this.ctlSchemaInfo = ctlSchemaInfo; }
}
