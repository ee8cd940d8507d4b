// Host platform stand-in: the configuration of a form: its caption, plug-ins (from the registry) and
// lookup list form.
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.plugin.Plugin;

/**
 * Wraps the caption as a locale string and makes one Plugin per class name; both list form ids
 * start null.
 */
public class FormConfig {
    private final LocaleString caption;
    private final List<Plugin> plugins = new ArrayList<>();

    public FormConfig(String caption, List<String> pluginClasses) {
        this.caption = new LocaleString(caption);
        for (String cls : pluginClasses) {
            plugins.add(new Plugin(cls));
        }
    }

    public LocaleString getCaption() {
        return caption;
    }

    public List<Plugin> getPlugins() {
        return plugins;
    }

    private String listFormId;

    public String getListFormId() {
        return listFormId;
    }

    public void setListFormId(String listFormId) {
        this.listFormId = listFormId;
    }

    private String f7ListFormId;

    public String getF7ListFormId() {
        return f7ListFormId;
    }

    public void setF7ListFormId(String f7ListFormId) {
        this.f7ListFormId = f7ListFormId;
    }
}
