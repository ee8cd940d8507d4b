// Host platform stand-in: a plug-in entry of a form configuration.
package kd.bos.entity.plugin;

import java.io.Serializable;

public class Plugin implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String className;

    public Plugin(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }
}
