// Host platform stand-in: the base of lookup (F7) list plug-ins.
package kd.bos.form.plugin.list;

import kd.bos.form.control.events.ListboxEvent;
import kd.bos.list.plugin.AbstractListPlugin;

public class StandardF7FormPlugin extends AbstractListPlugin {
    public void listboxClick(ListboxEvent event) {
    }
}
