// Host platform stand-in: the editor of a drop-down field; a plug-in may set the items it offers.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    public void setComboItems(List<ComboItem> items) {
        List<String> shown = new ArrayList<>();
        for (ComboItem item : items == null ? new ArrayList<ComboItem>() : items) {
            if (item.isItemVisible()) {
                shown.add(item.getValue() + ":" + item.getCaption());
            }
        }
        shown("items", shown);
    }

    public void setMustInput(boolean mustInput) {
        shown("mustinput", mustInput);
    }

    public void setDroppable(boolean droppable) {
        shown("droppable", droppable);
    }
}
