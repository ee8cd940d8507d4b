// Host platform stand-in: a split container whose panels can be collapsed.
package kd.bos.form.control;

public class SplitContainer extends Control {
    public void setCollapse(String panelKey, boolean collapse) {
        shown(panelKey + ".collapse", collapse);
    }
}
