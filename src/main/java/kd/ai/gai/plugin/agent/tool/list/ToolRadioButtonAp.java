/*
 * Extends the radio button metadata with an optional font size, which is written into the
 * generated control definition under "fs".
 */
package kd.ai.gai.plugin.agent.tool.list;

import java.util.Map;

import kd.ai.gai.plugin.control.RadioButtonAp;
import kd.bos.dataentity.entity.LocaleString;

/**
 * 工具卡片列表的单选按钮：可设字号
 */
public class ToolRadioButtonAp extends RadioButtonAp {

    private int fontSize;

    public ToolRadioButtonAp() {
    }

    public ToolRadioButtonAp(String key, LocaleString name, String operationKey) {
        super(key, name, operationKey);
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        // Zero, the default, or a negative size leaves "fs" out, so the control keeps the size the
        // base definition gives it.
        if (fontSize > 0) {
            map.put("fs", fontSize);
        }
        return map;
    }
}
