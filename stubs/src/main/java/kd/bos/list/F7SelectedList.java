// Host platform stand-in: the list of picked items shown beside a selection dialog.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueTextItem;
import kd.bos.form.control.Control;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.list.events.F7SelectedListSortListener;

public class F7SelectedList extends Control {
    /**
     * Nothing in this stub calls these listeners, or the sort listeners; they are only stored,
     * whereas the platform's list calls them when the user removes or reorders items.
     */
    private final List<F7SelectedListRemoveListener> removeListeners = new ArrayList<>();
    private final List<F7SelectedListSortListener> sortListeners = new ArrayList<>();

    public void addF7SelectedListRemoveListener(F7SelectedListRemoveListener listener) {
        removeListeners.add(listener);
    }

    public void addF7SelectedListRemoveAllListener(F7SelectedListRemoveListener listener) {
        removeListeners.add(listener);
    }

    public void addF7SelectedListSortListener(F7SelectedListSortListener listener) {
        sortListeners.add(listener);
    }

    /** Shows the items given (the plug-in hands in the whole selection). */
    public void addItems(List<ValueTextItem> items) {
        List<String> texts = new ArrayList<>();
        for (ValueTextItem item : items) {
            texts.add(item.getText());
        }
        shown("items", texts);
    }
}
