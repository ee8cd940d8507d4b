// Host platform stand-in: a basedata field is about to open its selection list; listeners may
// change the list's show parameter (filters) or cancel.
package kd.bos.form.field.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.CancelEventArgs;

public class BeforeF7SelectEvent extends CancelEventArgs {
    private static final long serialVersionUID = 1L;
    private final FormShowParameter formShowParameter;

    public BeforeF7SelectEvent(Object source, FormShowParameter formShowParameter) {
        super(source);
        this.formShowParameter = formShowParameter;
    }

    /** The basedata field whose list is opening. */
    public IDataEntityProperty getProperty() {
        FieldEdit edit = (FieldEdit) getSource();
        return edit.getModel().getDataEntityType().findProperty(edit.getKey());
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    /** Filters the lookup list's rows. */
    public void setCustomQFilters(java.util.List<kd.bos.orm.query.QFilter> filters) {
        ((kd.bos.list.ListShowParameter) formShowParameter).getListFilterParameter().getQFilters().addAll(filters);
    }
}
