// Host platform stand-in: a toolbar; it passes item clicks to its listeners (a disabled item, or an
// item of a disabled toolbar, can't be clicked).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
    private final List<ItemClickListener> itemListeners = new ArrayList<>();

    public void addItemClickListener(ItemClickListener listener) {
        if (!itemListeners.contains(listener)) {
            itemListeners.add(listener);
        }
    }

    public boolean hasItemClickListeners() {
        return !itemListeners.isEmpty();
    }

    /** The user clicked an item; false when it is disabled or a listener cancelled it. */
    public boolean itemClick(String itemKey, String operationKey) {
        kd.bos.mvc.form.FormView view = (kd.bos.mvc.form.FormView) getView();
        if (!view.isEnabled(itemKey) || !view.isEnabled(getKey())) {
            view.say("(" + itemKey + " 不可用)");
            return false;
        }
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, operationKey);
        for (ItemClickListener l : new ArrayList<>(itemListeners)) {
            l.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return false;
        }
        ItemClickEvent e = new ItemClickEvent(this, itemKey, operationKey);
        for (ItemClickListener l : new ArrayList<>(itemListeners)) {
            l.itemClick(e);
        }
        return true;
    }
}
