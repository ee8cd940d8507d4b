// Host platform stand-in: the controller that handles a form's requests.
package kd.bos.mvc.form;

import kd.bos.form.IFormView;

public class FormController {
    private final IFormView view;

    public FormController(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }
}
