// Host platform stand-in: where an embedded AI control shows: the custom control, the container it
// mounts in, whether it opens expanded, its style and height.
package kd.bos.gptas.api.embedctrl.dto;

import java.util.Map;

public class ShowStyle {
    private final String controlKey;
    private final String containerKey;
    private final boolean expand;
    private final Map<String, Object> style;
    private Integer height;

    public ShowStyle(String controlKey, String containerKey, boolean expand, Map<String, Object> style) {
        this.controlKey = controlKey;
        this.containerKey = containerKey;
        this.expand = expand;
        this.style = style;
    }

    public String getControlKey() {
        return controlKey;
    }

    public String getContainerKey() {
        return containerKey;
    }

    public boolean isExpand() {
        return expand;
    }

    public Map<String, Object> getStyle() {
        return style;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }
}
