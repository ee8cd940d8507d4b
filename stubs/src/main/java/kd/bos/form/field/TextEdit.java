// Host platform stand-in: the editor of a text field.
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
    /** The field's caption (its display name in the entity definition, else its key). */
    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        kd.bos.dataentity.metadata.IDataEntityProperty p = getModel().getDataEntityType().findProperty(getKey());
        return p != null && p.getDisplayName() != null ? p.getDisplayName() : new kd.bos.dataentity.entity.LocaleString(getKey());
    }
}
