// Host platform stand-in: the base of list plug-ins.
package kd.bos.list.plugin;

import kd.bos.form.events.EntryHyperLinkClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractListPlugin extends AbstractFormPlugin implements IListPlugin {
    public void entryHyperLinkClick(EntryHyperLinkClickEvent e) {
    }
}
