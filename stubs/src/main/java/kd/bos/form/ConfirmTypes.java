// Host platform stand-in: the look of a confirmation.
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save, Delete, Fail, Wait
}
