// Host platform stand-in: the proxy that holds the plug-ins of a view.
package kd.bos.form.plugin;

import java.util.List;

public class FormViewPluginProxy {
    private final List<IFormPlugin> plugIns;

    public FormViewPluginProxy(List<IFormPlugin> plugIns) {
        this.plugIns = plugIns;
    }

    public List<IFormPlugin> getPlugIns() {
        return plugIns;
    }
}
