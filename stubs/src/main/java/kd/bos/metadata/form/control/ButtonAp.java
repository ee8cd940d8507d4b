// Host platform stand-in: the metadata of a button.
package kd.bos.metadata.form.control;

import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class ButtonAp extends ControlAp {

    @Override
    public Control buildRuntimeControl() {
        Button button = new Button();
        button.setKey(getKey());
        return button;
    }
}
