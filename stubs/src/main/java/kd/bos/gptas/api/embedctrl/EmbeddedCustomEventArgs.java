// Host platform stand-in: a custom event of an embedded AI control: the view, the control key, the
// event's name and arguments.
package kd.bos.gptas.api.embedctrl;

import kd.bos.form.IFormView;

public class EmbeddedCustomEventArgs {
    private final IFormView view;
    private final String key;
    private final String eventName;
    private final String eventArgs;

    public EmbeddedCustomEventArgs(IFormView view, String key, String eventName, String eventArgs) {
        this.view = view;
        this.key = key;
        this.eventName = eventName;
        this.eventArgs = eventArgs;
    }

    public IFormView getView() {
        return view;
    }

    public String getKey() {
        return key;
    }

    public String getEventName() {
        return eventName;
    }

    public String getEventArgs() {
        return eventArgs;
    }
}
