/*
 * EntityTable gathers, for one entity, its main table, primary key field, level, multi-language
 * table, group and multi-base-data table names, and a set of id values. Callers add table names
 * and ids as they go; the hash sets drop duplicates and keep no order. The table-name getters hand
 * out the live sets, while ids come back as fresh arrays.
 */
package kd.ai.gai.plugin.export.objects;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class EntityTable {
    private final String entityName;
    private final Set<String> groupTables;
    private final Set<String> multiBDTables;
    /**
     * Held as Object so ids of any key type fit; a Long 1 and a String "1" count as two different
     * entries.
     */
    private final Set<Object> ids;
    private final String pkField;
    private int level;
    private final String mainTable;
    private String multiLangTable;

    public EntityTable(String entityName, String mainTable, String pkField) {
        this.entityName = entityName;
        this.mainTable = mainTable;
        this.groupTables = new HashSet<>();
        this.multiBDTables = new HashSet<>();
        this.pkField = pkField;
        this.ids = new HashSet<>();
        this.level = 0;
    }

    public String getPkField() {
        return this.pkField;
    }

    public int getLevel() {
        return this.level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getMainTable() {
        return this.mainTable;
    }

    public String getEntityName() {
        return this.entityName;
    }

    public String getMultiLangTable() {
        return this.multiLangTable;
    }

    public void setMultiLangTable(String multiLangTable) {
        this.multiLangTable = multiLangTable;
    }

    public Set<String> getGroupTables() {
        return this.groupTables;
    }

    public Set<String> getMultiBDTables() {
        return this.multiBDTables;
    }

    public void addGroupTable(String tableName) {
        this.groupTables.add(tableName);
    }

    public Object[] getIds() {
        return this.ids.toArray();
    }

    public String[] getStringIds() {
        // Each id goes through String.valueOf, so a Long 42 becomes "42".
        return this.ids.stream().map(String::valueOf).toArray(String[]::new);
    }

    public void addIds(Object... ids) {
        // A single argument goes in with add, several through addAll; duplicates are dropped
        // either way.
        if (ids.length == 1) {
            this.ids.add(ids[0]);
        } else {
            this.ids.addAll(Arrays.asList(ids));
        }

    }

    public void addMultiBDTable(String multiBDTable) {
        this.multiBDTables.add(multiBDTable);
    }
}
