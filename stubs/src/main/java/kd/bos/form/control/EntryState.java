// Host platform stand-in: the client state of an entry grid or list: its focused row and its paging.
package kd.bos.form.control;

public class EntryState {
    private final int focusRow;
    private int currentPageIndex = 1;
    private int pageRows = 20;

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
}
