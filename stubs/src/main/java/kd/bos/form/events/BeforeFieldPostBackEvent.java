// Host platform stand-in: a value the user typed is about to reach the model; a plug-in may refuse it.
package kd.bos.form.events;

public class BeforeFieldPostBackEvent extends CancelEventArgs {
    private static final long serialVersionUID = 1L;
    private final String key;
    private final Object value;

    public BeforeFieldPostBackEvent(Object source, String key, Object value) {
        super(source);
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }
}
