// Host platform stand-in: the designer metadata of a form.
package kd.bos.metadata.form;

public class FormMetadata {
}
