// Host platform stand-in: the editor of a stepper field.
package kd.bos.form.field;

public class StepperEdit extends FieldEdit {
    private String id;

    public void setId(String id) {
        this.id = id;
    }
}
