/*
 * Radio button control metadata that keeps a checked flag and writes a matching pair of colors
 * into the generated control definition.
 */
package kd.ai.gai.plugin.control;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.ControlAp;

/**
 * 单选按钮的元数据：选中的按钮加选中样式
 */
public class RadioButtonAp extends ControlAp {

    private boolean checked;

    public RadioButtonAp() {
    }

    public RadioButtonAp(String key, LocaleString name, String operationKey) {
        // The key is also used as the control id.
        setId(key);
        setKey(key);
        setName(name);
        setOperationKey(operationKey);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        // "fc" and "bc" each take one of two fixed values depending on checked, so the definition
        // must be regenerated after the flag changes.
        map.put("fc", checked ? "#276FF5" : "#212121");
        map.put("bc", checked ? "#EBF2FF" : "#FFFFFF");
        return map;
    }
}
