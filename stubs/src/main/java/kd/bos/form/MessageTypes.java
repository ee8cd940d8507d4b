// Host platform stand-in: the kinds of message box.
package kd.bos.form;

public enum MessageTypes {
    Default, Commit, ComingSoon
}
