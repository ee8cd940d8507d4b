// Host platform stand-in: a column of a data grid: key and caption.
package kd.bos.form.control.grid.column;

import kd.bos.dataentity.entity.LocaleString;

public class DataGridColumn {
    private String key;
    private LocaleString caption;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }
}
