// Host stand-in: makes the control of a key: the class the registry names for it (by form, or by
// entity for a list), else the editor of its field (by the field's type; a text with a "_tag"
// field beside it is a large text), else one its key names (billlistap, btn..., ...toolbar...,
// ...label...), else a plain Control. A class not written yet falls back to its base.
package standin;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public final class Controls {
    private Controls() {
    }

    public static Control create(FormView view, String key) {
        String cls = Registry.control(view.getFormId(), key);
        if (cls == null) {
            cls = Registry.control(view.getEntityId(), key);
        }
        if (cls == null) {
            cls = byField(view, key);
        }
        if (cls == null) {
            cls = byName(key);
        }
        Control c = instance(cls);
        c.setKey(key);
        c.setView(view);
        c.setOperationKey(Registry.controlOperation(view.getFormId(), key));
        return c;
    }

    private static String byField(FormView view, String key) {
        IDataEntityProperty p = view.getModel().getDataEntityType().findProperty(key);
        if (p == null) {
            return null;
        }
        if (p instanceof EntryProp) {
            boolean tree = ((EntryProp) p).getDynamicCollectionItemPropertyType().getProperty("pid") != null;
            return tree ? "kd.bos.form.control.TreeEntryGrid" : "kd.bos.form.control.EntryGrid";
        }
        if (p instanceof TextProp && p.getParent().getProperties().containsKey(key + "_tag")) {
            return "kd.bos.form.field.LargeTextOtherEdit";
        }
        String edit = p instanceof ComboProp ? "ComboEdit" : p instanceof MulBasedataProp ? "MulBasedataEdit"
                : p instanceof BasedataProp ? "BasedataEdit" : p instanceof MuliLangTextProp ? "MuliLangTextEdit"
                : p instanceof TextProp ? "TextEdit" : p instanceof DateTimeProp ? "DateTimeEdit"
                : p instanceof DecimalProp ? "DecimalEdit" : p instanceof IntegerProp ? "IntegerEdit"
                : p instanceof BooleanProp ? "CheckBoxEdit" : "FieldEdit";
        return "kd.bos.form.field." + edit;
    }

    private static String byName(String key) {
        String k = key.toLowerCase();
        if ("billlistap".equals(k)) {
            return "kd.bos.list.BillList";
        }
        if (k.contains("toolbar") || "tbmain".equals(k)) {
            return "kd.bos.form.control.Toolbar";
        }
        if (k.startsWith("btn") || k.startsWith("button")) {
            return "kd.bos.form.control.Button";
        }
        if (k.contains("label")) {
            return "kd.bos.form.control.Label";
        }
        return "kd.bos.form.control.Control";
    }

    private static Control instance(String cls) {
        try {
            return (Control) Class.forName(cls).getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            if (cls.startsWith("kd.bos.form.field.") && !cls.endsWith(".FieldEdit")) {
                return instance("kd.bos.form.field.FieldEdit");
            }
            return new Control();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
