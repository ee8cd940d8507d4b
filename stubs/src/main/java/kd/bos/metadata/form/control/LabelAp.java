// Host platform stand-in: the metadata of a label built at run time.
package kd.bos.metadata.form.control;

import kd.bos.entity.Tips;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp {
    private boolean autoTextWrap;
    private Tips ctlTips;
    private int fontSize;
    private String textAlign;

    public boolean isAutoTextWrap() { return autoTextWrap; }
    public void setAutoTextWrap(boolean autoTextWrap) { this.autoTextWrap = autoTextWrap; }
    public Tips getCtlTips() { return ctlTips; }
    public void setCtlTips(Tips ctlTips) { this.ctlTips = ctlTips; }
    public int getFontSize() { return fontSize; }
    public void setFontSize(int fontSize) { this.fontSize = fontSize; }
    public String getTextAlign() { return textAlign; }
    public void setTextAlign(String textAlign) { this.textAlign = textAlign; }

    @Override
    public Control buildRuntimeControl() {
        Label label = new Label();
        label.setKey(getKey());
        return label;
    }
}
