// Host platform stand-in: a tab container; picking a page tells its listeners. A plug-in activating
// another page makes the client switch to it, which reports the pick back after the command.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import standin.Jobs;

public class Tab extends Container {
    private final List<TabSelectListener> listeners = new ArrayList<>();

    public void addTabSelectListener(TabSelectListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    private String currentTab;

    public String getCurrentTab() {
        return currentTab;
    }

    /** The user picked the page. */
    public void select(String tabKey) {
        currentTab = tabKey;
        shown("tab", tabKey);
        TabSelectEvent e = new TabSelectEvent(this, tabKey);
        for (TabSelectListener l : new ArrayList<>(listeners)) {
            l.tabSelected(e);
        }
    }

    public void activeTab(String tabKey) {
        if (!tabKey.equals(currentTab)) {
            currentTab = tabKey;
            shown("tab", tabKey);
            Jobs.add(() -> select(tabKey));
        }
    }
}
