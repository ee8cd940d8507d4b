// Host platform stand-in: the metadata of a flex panel and its items.
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ControlAp;

public class FlexPanelAp extends ControlAp {
    private String alignContent;
    private String alignItems;
    private String justifyContent;
    private boolean clickable;

    public String getAlignContent() { return alignContent; }
    public void setAlignContent(String alignContent) { this.alignContent = alignContent; }
    public String getAlignItems() { return alignItems; }
    public void setAlignItems(String alignItems) { this.alignItems = alignItems; }
    public String getJustifyContent() { return justifyContent; }
    public void setJustifyContent(String justifyContent) { this.justifyContent = justifyContent; }
    public boolean isClickable() { return clickable; }
    public void setClickable(boolean clickable) { this.clickable = clickable; }
}
