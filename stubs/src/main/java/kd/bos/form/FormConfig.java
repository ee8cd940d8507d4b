// Host platform stand-in: the configuration of a form: its caption and plug-ins (from the registry).
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.plugin.Plugin;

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
}
