// Host platform stand-in: an entity of designer metadata: its table, split tables and items.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

public class Entity<T, F> extends EntityItem<T> {
    private String tableName;
    private String srcEntityDisaKey;
    private final List<SplitTable> splitTables = new ArrayList<>();
    private final List<EntityItem<?>> items = new ArrayList<>();

    public String getTableName() {
        return tableName;
    }

    public String getSrcEntityDisaKey() {
        return srcEntityDisaKey;
    }

    public List<SplitTable> getSplitTables() {
        return splitTables;
    }

    public List<EntityItem<?>> getItems() {
        return items;
    }
}
