// Host platform stand-in: the metadata of a flex panel and its items.
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ControlAp;

public class FlexPanelAp extends ControlAp {
    private String alignContent;
    private String alignItems;
    private String justifyContent;
    private boolean clickable;
    private int grow;
    private int shrink;
    private String direction;
    private boolean wrap;

    public String getAlignContent() { return alignContent; }
    public void setAlignContent(String alignContent) { this.alignContent = alignContent; }
    public String getAlignItems() { return alignItems; }
    public void setAlignItems(String alignItems) { this.alignItems = alignItems; }
    public String getJustifyContent() { return justifyContent; }
    public void setJustifyContent(String justifyContent) { this.justifyContent = justifyContent; }
    public boolean isClickable() { return clickable; }
    public void setClickable(boolean clickable) { this.clickable = clickable; }
    public int getGrow() { return grow; }
    public void setGrow(int grow) { this.grow = grow; }
    public int getShrink() { return shrink; }
    public void setShrink(int shrink) { this.shrink = shrink; }
    public String getDirection() { return direction; }
    public void setDirection(String direction) { this.direction = direction; }
    public boolean isWrap() { return wrap; }
    public void setWrap(boolean wrap) { this.wrap = wrap; }

    /** A container holding the runtime controls of its items. */
    @Override
    public kd.bos.form.control.Control buildRuntimeControl() {
        kd.bos.form.container.Container container = new kd.bos.form.container.Container();
        container.setKey(getKey());
        for (kd.bos.metadata.form.ControlAp item : getItems()) {
            container.getItems().add(item.buildRuntimeControl());
        }
        return container;
    }
}
