// Host platform stand-in: a text field.
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field<String> {
}
