// Host platform stand-in: the editor of a basedata field. Clicking it opens the referred entity's
// list as a lookup (after its BeforeF7Select listeners); the row picked there (runner "select",
// "click btnok") becomes the field's value, in the current row when the field is in an entry.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import standin.Pages;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();
    private final List<kd.bos.form.field.events.BeforeF7ViewDetailListener> detailListeners = new ArrayList<>();

    public void addBeforeF7ViewDetailListener(kd.bos.form.field.events.BeforeF7ViewDetailListener listener) {
        detailListeners.add(listener);
    }

    /** The user opens the detail of the picked data ("viewDetail"); listeners may cancel the host's own display. */
    @Override
    public boolean clientEvent(String name, String args) {
        if (!"viewDetail".equals(name)) {
            return super.clientEvent(name, args);
        }
        Object value = getModel().getValue(getKey());
        kd.bos.form.field.events.BeforeF7ViewDetailEvent e = new kd.bos.form.field.events.BeforeF7ViewDetailEvent(this,
                value instanceof kd.bos.dataentity.entity.DynamicObject ? ((kd.bos.dataentity.entity.DynamicObject) value).getPkValue() : value);
        for (kd.bos.form.field.events.BeforeF7ViewDetailListener l : new ArrayList<>(detailListeners)) {
            l.beforeF7ViewDetail(e);
        }
        return true;
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    @Override
    public boolean hasClickListeners() {
        return true;
    }

    @Override
    public void click() {
        super.click();
        IDataEntityProperty p = getModel().getDataEntityType().findProperty(getKey());
        ListShowParameter list = new ListShowParameter();
        list.setBillFormId(((BasedataProp) p).getBaseEntityId());
        list.setLookUp(true);
        list.getOpenStyle().setShowType(ShowType.Modal);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, list);
        for (BeforeF7SelectListener l : new ArrayList<>(f7Listeners)) {
            l.beforeF7Select(e);
        }
        if (e.isCancel()) {
            return;
        }
        boolean inEntry = p.getParent() != getModel().getDataEntityType();
        int row = inEntry ? getModel().getEntryCurrentRowIndex(p.getParent().getName()) : -1;
        FormView lookup = Pages.open(list, (FormView) getView());
        lookup.setClosedHandler(data -> {
            if (data instanceof ListSelectedRowCollection && !((ListSelectedRowCollection) data).isEmpty()) {
                getModel().setValue(getKey(), ((ListSelectedRowCollection) data).get(0).getPrimaryKeyValue(), row);
            }
        });
    }
}
