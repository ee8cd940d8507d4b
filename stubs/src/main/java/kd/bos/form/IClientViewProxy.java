// Host platform stand-in: sends actions to the user's browser (copy to clipboard, ...).
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String action, Object params);
}
