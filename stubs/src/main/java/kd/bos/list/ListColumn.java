// Host platform stand-in: a list column: the field it shows, its caption and how it shows.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public class ListColumn implements IListColumn {
    private String key;
    private String listFieldKey;
    private String fieldName;
    private LocaleString caption;
    private LocaleString width;
    private int seq;
    private int visible = 1;
    private boolean fixed;
    private boolean columnFilter;
    private boolean columnOrder;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public int getVisible() {
        return visible;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    public void setColumnFilter(boolean columnFilter) {
        this.columnFilter = columnFilter;
    }

    public void setColumnOrder(boolean columnOrder) {
        this.columnOrder = columnOrder;
    }

    @Override
    public String toString() {
        String text = caption == null ? key : caption.toString();
        return text.equals(listFieldKey) ? text : text + "(" + listFieldKey + ")";
    }
}
