// Host platform stand-in: hears clicks on the items of a toolbar or menu.
package kd.bos.form.control.events;

import java.util.EventListener;

public interface ItemClickListener extends EventListener {
    default void beforeItemClick(BeforeItemClickEvent evt) {
    }

    default void itemClick(ItemClickEvent evt) {
    }
}
