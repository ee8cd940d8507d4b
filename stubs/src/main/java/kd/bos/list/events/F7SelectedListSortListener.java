// Host platform stand-in: hears a selected list being reordered.
package kd.bos.list.events;

public interface F7SelectedListSortListener {
    void sort(F7SelectedListSortEvent e);
}
