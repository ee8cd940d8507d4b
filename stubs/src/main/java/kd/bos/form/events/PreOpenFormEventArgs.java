// Host platform stand-in: a form is about to open; a plug-in may change its parameters or cancel.
package kd.bos.form.events;

import kd.bos.form.FormShowParameter;

public class PreOpenFormEventArgs extends CancelEventArgs {
    private static final long serialVersionUID = 1L;

    public PreOpenFormEventArgs(Object source, FormShowParameter parameter) {
        super(source);
        this.parameter = parameter;
    }

    private final FormShowParameter parameter;

    public FormShowParameter getFormShowParameter() {
        return parameter;
    }
}
