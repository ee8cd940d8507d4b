// Host platform stand-in: the client state of an entry grid or list: its focused row, its paging
// and other values the client holds (a list's "selDatas").
package kd.bos.form.control;

import java.util.HashMap;
import java.util.Map;

public class EntryState {
    private final int focusRow;
    private int currentPageIndex = 1;
    private int pageRows = 20;
    private final Map<String, Object> values = new HashMap<>();

    public EntryState(int focusRow) {
        this.focusRow = focusRow;
    }

    public int getFocusRow() {
        return focusRow;
    }

    public int getCurrentPageIndex() {
        return currentPageIndex;
    }

    public void setCurrentPageIndex(int currentPageIndex) {
        this.currentPageIndex = currentPageIndex;
    }

    public int getPageRows() {
        return pageRows;
    }

    public void setPageRows(int pageRows) {
        this.pageRows = pageRows;
    }

    public Object get(String key) {
        return values.get(key);
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }
}
