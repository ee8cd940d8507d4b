// Host platform stand-in: sends actions to the user's browser (copy to clipboard, ...) and reads
// the state a control holds there.
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String action, Object params);

    /** Sets a property of a control in the browser (an attachment panel's data, ...). */
    default void setEntryProperty(String key, String property, Object value) {
    }

    default Object getViewState(String key) {
        return null;
    }
}
