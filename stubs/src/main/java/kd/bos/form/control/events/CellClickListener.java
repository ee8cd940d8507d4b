// Host platform stand-in: hears cell clicks and double clicks on an entry grid.
package kd.bos.form.control.events;

public interface CellClickListener {
    void cellClick(CellClickEvent e);

    void cellDoubleClick(CellClickEvent e);
}
