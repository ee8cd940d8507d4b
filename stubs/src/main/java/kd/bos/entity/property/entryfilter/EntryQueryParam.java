// Host platform stand-in: the conditions that filter the rows an entry grid shows.
package kd.bos.entity.property.entryfilter;

import java.util.ArrayList;
import java.util.List;

public class EntryQueryParam {
    private List<EntryFilterItemInfo> filterItems = new ArrayList<>();

    public List<EntryFilterItemInfo> getFilterItems() {
        return filterItems;
    }

    public void setFilterItems(List<EntryFilterItemInfo> filterItems) {
        this.filterItems = filterItems;
    }
}
