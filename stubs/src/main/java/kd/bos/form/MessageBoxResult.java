// Host platform stand-in: the answer to a confirmation (OK of OK/Cancel arrives as Yes).
package kd.bos.form;

public enum MessageBoxResult {
    None, Yes, No, Cancel;

    public int getValue() {
        return ordinal();
    }
}
