// Host platform stand-in: the base of a background job's click class (JobFormInfo.setClickClassName).
// When the user clicks a job that went to the background and has ended, the host makes one and calls
// click on the page the user is on.
package kd.bos.schedule.form;

import kd.bos.form.IFormView;

public abstract class AbstractTaskClick {
    private IFormView view;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public abstract void click(TaskClickEvent event);
}
