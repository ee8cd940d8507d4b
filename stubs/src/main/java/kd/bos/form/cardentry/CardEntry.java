// Host platform stand-in: a card entry: entry rows shown as cards whose child controls can be shown, hidden, enabled.
package kd.bos.form.cardentry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

/**
 * Per-row child settings are only reported as shown state. A hyperlink click first makes the
 * clicked row the entry's current row, then tells each listener once.
 */
public class CardEntry extends EntryGrid {
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();

    public void setChildVisible(boolean visible, int row, String... keys) {
        for (String key : keys) {
            shown(row + "." + key + ".visible", visible);
        }
    }

    public void setChildEnable(boolean enable, int row, String... keys) {
        for (String key : keys) {
            shown(row + "." + key + ".enable", enable);
        }
    }

    public void setCustomProperties(String key, int row, Map<String, Object> properties) {
        shown(row + "." + key + ".properties", com.alibaba.fastjson.JSON.toJSONString(properties));
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        if (!hyperListeners.contains(listener)) {
            hyperListeners.add(listener);
        }
    }

    /** The user clicked a hyperlink field of a card. */
    public void hyperLinkClick(String fieldName, int row) {
        getModel().setEntryCurrentRowIndex(getKey(), row);
        HyperLinkClickEvent e = new HyperLinkClickEvent(this, fieldName, row);
        for (HyperLinkClickListener l : new ArrayList<>(hyperListeners)) {
            l.hyperLinkClick(e);
        }
    }
}
