// Host platform stand-in: a container of controls and its items; it takes click listeners.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class Container extends Control implements kd.bos.form.control.events.ISuportClick {
    private final List<Control> items = new ArrayList<>();

    public List<Control> getItems() {
        return items;
    }

    /** Adds controls (their client metadata) to the container at an index. */
    public void insertControls(int index, List<java.util.Map<String, Object>> controls) {
        shown("inserted", com.alibaba.fastjson.JSON.toJSONString(controls));
    }
}
