// Host platform stand-in: the metadata of a field's editor built at run time.
package kd.bos.metadata.form.control;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp {
    private Field<?> field;
    private String mask;

    @JSONField(serialize = false)
    public Field<?> getField() { return field; }
    public void setField(Field<?> field) { this.field = field; }
    public String getMask() { return mask; }
    public void setMask(String mask) { this.mask = mask; }
}
