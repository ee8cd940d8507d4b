// Host stand-in: the data model of an open form. A form with an entity definition has a typed
// model; one without gets an open model that takes any field and entry it is given. Setting a
// field of an empty entry (no row given) adds the entry's first row; a text field cleared (set to
// null) holds its default, "". Changes fire propertyChanged / afterAddRow / afterDeleteRow on the
// view's plug-ins (not between beginInit and endInit) and are shown by the runner.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.entryfilter.EntryFilterItemInfo;
import kd.bos.entity.property.entryfilter.EntryQueryParam;
import kd.bos.mvc.form.FormView;

public class FormModel implements IBillModel {
    private final FormView view;
    private final MainEntityType type;
    private DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initDepth;
    private final Map<String, EntryQueryParam> entryFilters = new HashMap<>();

    public FormModel(FormView view, String entity) {
        this(view, Entities.get(entity) != null ? Entities.get(entity) : openType(entity));
    }

    /** A model of the given type (a plug-in's getEntityType may give one). */
    public FormModel(FormView view, MainEntityType type) {
        this.view = view;
        this.type = type;
    }

    private static MainEntityType openType(String entity) {
        MainEntityType t = new MainEntityType(entity);
        t.setOpen(true);
        t.registerProperty(new LongProp("id"));
        return t;
    }

    public boolean isOpen() {
        return type.isOpen();
    }

    // ---------------------------------------------------------------- where a field lives

    private IDataEntityProperty property(String key) {
        IDataEntityProperty p = type.findProperty(key);
        if (p == null && type.isOpen()) {
            for (IDataEntityProperty e : type.getProperties()) {
                if (e instanceof EntryProp && ((EntryProp) e).getDynamicCollectionItemPropertyType().getProperty(key) != null) {
                    return ((EntryProp) e).getDynamicCollectionItemPropertyType().getProperty(key);
                }
            }
            p = type.registerProperty(new DynamicProperty(key, Object.class));
        }
        if (p == null) {
            throw new IllegalArgumentException("表单 " + view.getEntityId() + " 没有字段 " + key);
        }
        return p;
    }

    /** The entry an open model's field goes to when it is set on a row. */
    private IDataEntityProperty rowProperty(String key) {
        IDataEntityProperty p = type.findProperty(key);
        if (p != null || !type.isOpen()) {
            return property(key);
        }
        EntryProp only = null;
        for (IDataEntityProperty e : type.getProperties()) {
            if (e instanceof EntryProp) {
                only = only == null ? (EntryProp) e : null;
            }
        }
        if (only == null) {
            return property(key);
        }
        return only.getDynamicCollectionItemPropertyType().registerProperty(new DynamicProperty(key, Object.class));
    }

    private EntryProp entryProp(String entryKey) {
        IDataEntityProperty p = type.findProperty(entryKey);
        if (p == null && type.isOpen()) {
            EntryType item = new EntryType(entryKey);
            item.setOpen(true);
            item.registerProperty(new LongProp("id"));
            item.registerProperty(new IntegerProp("seq"));
            item.setParent(type);
            p = type.registerProperty(new EntryProp(entryKey, item));
        }
        if (!(p instanceof EntryProp)) {
            throw new IllegalArgumentException("表单 " + view.getEntityId() + " 没有分录 " + entryKey);
        }
        return (EntryProp) p;
    }

    private boolean inHeader(IDataEntityProperty p) {
        return p.getParent() == type;
    }

    private DynamicObject owner(IDataEntityProperty p, int row) {
        if (inHeader(p)) {
            return getDataEntity();
        }
        DynamicObjectCollection rows = getEntryEntity(((DynamicObjectType) p.getParent()).getName());
        int r = row < 0 ? getEntryCurrentRowIndex(((DynamicObjectType) p.getParent()).getName()) : row;
        if (r < 0 || r >= rows.size()) {
            throw new IndexOutOfBoundsException("分录 " + p.getParent().getName() + " 没有第 " + r + " 行");
        }
        return rows.get(r);
    }

    // ---------------------------------------------------------------- values

    public Object getValue(String key) {
        return getValue(key, -1);
    }

    public Object getValue(String key, int row) {
        IDataEntityProperty p = property(key);
        if (!inHeader(p) && getEntryEntity(p.getParent().getName()).isEmpty()) {
            return null;
        }
        return owner(p, row).get(p);
    }

    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    public void setValue(String key, Object value, int row) {
        IDataEntityProperty p = row >= 0 ? rowProperty(key) : property(key);
        if (row < 0 && !inHeader(p) && getEntryEntity(p.getParent().getName()).isEmpty()) {
            createNewEntryRow(p.getParent().getName());
        }
        DynamicObject target = owner(p, row);
        Object old = target.get(p);
        target.set(p, text(p, value));
        Object now = target.get(p);
        if (Objects.equals(old, now) || old instanceof DynamicObject && now instanceof DynamicObject
                && Objects.equals(((DynamicObject) old).getPkValue(), ((DynamicObject) now).getPkValue())) {
            return;
        }
        changed(inHeader(p) ? p : type.findProperty(p.getParent().getName()));
        int rowIndex = inHeader(p) ? -1 : getEntryEntity(p.getParent().getName()).indexOf(target);
        view.shown(inHeader(p) ? key : p.getParent().getName() + "[" + rowIndex + "]." + key, now);
        if (initDepth == 0) {
            PropertyChangedArgs args = new PropertyChangedArgs(p, new ChangeData[]{new ChangeData(rowIndex, target, old, now)});
            view.fire(plugin -> plugin.propertyChanged(args));
        }
    }

    public void initValue(String key, Object value, int row) {
        IDataEntityProperty p = row >= 0 ? rowProperty(key) : property(key);
        owner(p, row).set(p, text(p, value));
    }

    /** A text field cleared (null) holds its default, "". */
    private static Object text(IDataEntityProperty p, Object value) {
        return value == null && p instanceof TextProp && p.getPropertyType() == String.class ? ((TextProp) p).getDefaultValue() : value;
    }

    public DynamicObject getDataEntity() {
        if (data == null) {
            data = new DynamicObject(type);
        }
        return data;
    }

    /**
     * The includeEntry flag is ignored in this stub, which always holds its entry rows and gives
     * the same object either way. The platform's model uses the flag to decide whether entry rows
     * are loaded into the data it gives.
     */
    public DynamicObject getDataEntity(boolean includeEntry) {
        return getDataEntity();
    }

    public void setDataEntity(DynamicObject data) {
        this.data = data;
        currentRows.clear();
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    // ---------------------------------------------------------------- entries

    public DynamicObjectCollection getEntryEntity(String entryKey) {
        EntryProp p = entryProp(entryKey);
        if (p.getParent() == type) {
            return (DynamicObjectCollection) getDataEntity().get(p);
        }
        String parentKey = p.getParent().getName();
        DynamicObjectCollection parentRows = getEntryEntity(parentKey);
        int r = getEntryCurrentRowIndex(parentKey);
        if (r < 0 || r >= parentRows.size()) {
            return new DynamicObjectCollection(p.getDynamicCollectionItemPropertyType(), null);
        }
        return (DynamicObjectCollection) parentRows.get(r).get(p);
    }

    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    public int getEntryCurrentRowIndex(String entryKey) {
        Integer r = currentRows.get(entryKey);
        if (r == null) {
            return getEntryEntity(entryKey).isEmpty() ? -1 : 0;
        }
        return r;
    }

    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    public int createNewEntryRow(String entryKey) {
        return createNewEntryRow(entryKey, null);
    }

    public int createNewEntryRow(String entryKey, DynamicObject rowData) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject row = rowData == null ? rows.addNew() : rowData;
        if (rowData != null) {
            rows.add(row);
        }
        int index = rows.size() - 1;
        added(entryKey, new int[]{index});
        return index;
    }

    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[count];
        for (int i = 0; i < count; i++) {
            rows.addNew();
            indexes[i] = rows.size() - 1;
        }
        added(entryKey, indexes);
        return indexes;
    }

    /** Inserts a row after the given one; in a tree entry, a child of that row after its other children. */
    public int insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject created = new DynamicObject(rows.getDynamicObjectType());
        int index = Math.max(0, Math.min(row + 1, rows.size()));
        if (created.containsProperty("pid") && row >= 0 && row < rows.size()) {
            DynamicObject parent = rows.get(row);
            if (parent.getLong("id") == 0L) {
                parent.set("id", Store.nextId());
            }
            created.set("id", Store.nextId());
            created.set("pid", parent.getPkValue());
            java.util.Set<Object> subtree = new java.util.HashSet<>();
            subtree.add(parent.getPkValue());
            while (index < rows.size() && subtree.contains(rows.get(index).get("pid"))) {
                subtree.add(rows.get(index).getPkValue());
                index++;
            }
        }
        rows.add(index, created);
        renumber(rows);
        added(entryKey, new int[]{index});
        return index;
    }

    private void added(String entryKey, int[] indexes) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        renumber(rows);
        for (int i : indexes) {
            if (rows.get(i).containsProperty("pid") && rows.get(i).getLong("id") == 0L) {
                rows.get(i).set("id", Store.nextId());
            }
        }
        setEntryCurrentRowIndex(entryKey, indexes.length == 0 ? -1 : indexes[indexes.length - 1]);
        changed(entryProp(entryKey));
        view.shown(entryKey, rows.size() + " 行");
        if (initDepth == 0) {
            RowDataEntity[] added = new RowDataEntity[indexes.length];
            for (int i = 0; i < indexes.length; i++) {
                added[i] = new RowDataEntity(indexes[i], rows.get(indexes[i]));
            }
            AfterAddRowEventArgs args = new AfterAddRowEventArgs(entryProp(entryKey), added);
            view.fire(plugin -> plugin.afterAddRow(args));
        }
    }

    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).containsProperty("seq")) {
                rows.get(i).set("seq", i + 1);
            }
        }
    }

    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[]{row});
    }

    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        List<DynamicObject> gone = new ArrayList<>();
        for (int r : rowIndexes) {
            if (r >= 0 && r < rows.size()) {
                gone.add(rows.get(r));
            }
        }
        rows.removeAll(gone);
        renumber(rows);
        int current = getEntryCurrentRowIndex(entryKey);
        if (current >= rows.size()) {
            setEntryCurrentRowIndex(entryKey, rows.size() - 1);
        }
        changed(entryProp(entryKey));
        view.shown(entryKey, rows.size() + " 行");
        if (initDepth == 0) {
            AfterDeleteRowEventArgs args = new AfterDeleteRowEventArgs(entryProp(entryKey), rowIndexes);
            view.fire(plugin -> plugin.afterDeleteRow(args));
        }
    }

    public void deleteEntryData(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (!rows.isEmpty()) {
            rows.clear();
            changed(entryProp(entryKey));
            view.shown(entryKey, "0 行");
        }
        currentRows.remove(entryKey);
    }

    /** Filters the rows an entry grid shows: a row stays when each condition's text is in one of the display fields
     *  the entry has (in any of its fields when it has none of them). */
    public void filterEntry(String entryKey, EntryQueryParam param) {
        entryFilters.put(entryKey, param);
        view.shown(entryKey + ".filtered", getFilterEntryRowKeys(entryKey, 0, Integer.MAX_VALUE));
    }

    public List<Integer> getFilterEntryRowKeys(String entryKey, int start, int count) {
        EntryQueryParam param = entryFilters.get(entryKey);
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        List<Integer> keys = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            boolean shown = true;
            for (EntryFilterItemInfo item : param == null ? new ArrayList<EntryFilterItemInfo>() : param.getFilterItems()) {
                boolean found = false;
                List<String> names = new ArrayList<>();
                for (String name : item.getDisplayProps()) {
                    if (rows.get(i).getDynamicObjectType().getProperty(name) != null) {
                        names.add(name);
                    }
                }
                for (IDataEntityProperty p : rows.get(i).getDynamicObjectType().getProperties()) {
                    boolean named = names.isEmpty() || names.contains(p.getName());
                    Object v = rows.get(i).get(p);
                    found |= named && v != null && String.valueOf(v).contains(String.valueOf(item.getValue()));
                }
                shown &= found;
            }
            if (shown) {
                keys.add(i);
            }
        }
        return keys.subList(Math.min(start, keys.size()), (int) Math.min(keys.size(), (long) start + count));
    }

    public void updateEntryCache(DynamicObjectCollection rows) {
        // the model holds its rows itself
    }

    public void updateCache() {
        // the model holds its data itself
    }

    // ---------------------------------------------------------------- state

    /** Marks a property of the data as changed by the user (an entry's property for its rows). */
    private void changed(IDataEntityProperty p) {
        int index = p == null ? -1 : type.getProperties().indexOf(p);
        getDataEntity().getDataEntityState().setBizChanged(index < 0 ? type.getProperties().size() : index);
    }

    public void setDataChanged(boolean changed) {
        if (changed) {
            changed(null);
        } else {
            getDataEntity().getDataEntityState().setBizChangeFlags(null);
        }
    }

    public boolean getDataChanged() {
        return getDataEntity().getDataEntityState().isBizChanged();
    }

    /** The changed fields, by name. */
    public String getChangeDesc() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < type.getProperties().size(); i++) {
            if (getDataEntity().getDataEntityState().isBizChanged(i)) {
                IDataEntityProperty p = type.getProperties().get(i);
                names.add(p.getDisplayName() == null ? p.getName() : p.getDisplayName().toString());
            }
        }
        return String.join("、", names);
    }

    public void beginInit() {
        initDepth++;
    }

    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    public boolean isDataLoaded() {
        return data != null;
    }

    public void createNewData() {
        setDataEntity(new DynamicObject(type));
    }

    public void load(Object pk) {
        DynamicObject loaded = Store.load(type, pk);
        if (loaded == null) {
            throw new IllegalArgumentException("数据不存在: " + type.getName() + " " + pk);
        }
        setDataEntity(loaded);
    }

    public Object getPKValue() {
        return getDataEntity().getPkValue();
    }
}
