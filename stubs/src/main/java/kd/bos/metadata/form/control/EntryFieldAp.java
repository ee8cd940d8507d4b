// Host platform stand-in: the layout of a column of an entry grid: its field and how it shows.
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.Field;

public class EntryFieldAp {
    private String id;
    private String key;
    private String parentId;
    private LocaleString name;
    private LocaleString width;
    private String lock;
    private boolean fireUpdEvt;
    private boolean showHeaderCheckbox;
    private Field<?> field;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    public void setShowHeaderCheckbox(boolean showHeaderCheckbox) {
        this.showHeaderCheckbox = showHeaderCheckbox;
    }

    public Field<?> getField() {
        return field;
    }

    public void setField(Field<?> field) {
        this.field = field;
    }
}
