// Host stand-in: the business data store, an in-process H2 database whose tables come from the
// entity definitions (Entities). The ORM helpers (BusinessDataServiceHelper, QueryServiceHelper,
// SaveServiceHelper, DeleteServiceHelper) and DB all read and write here, so what a form saves is
// what SQL reads. Booleans are stored as '1'/'0', multilingual texts in the main column (current
// language) and one row a language in TABLE_l. The view KSQL_USERTABLES lists the tables (KSQL_TABNAME).
// Ids are 64-bit as the host's: they start beyond the int range (3000100001, 3000100002, ...); an
// unset basedata field is stored as 0.
package standin;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.orm.query.QFilter;

public final class Store {
    private static Connection conn;
    private static final long FIRST_ID = 3000100000L;
    private static final AtomicLong IDS = new AtomicLong(FIRST_ID);
    private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);

    private Store() {
    }

    public static synchronized Connection connection() {
        if (conn == null) {
            try {
                // The data lives only in this process's memory (DB_CLOSE_DELAY=-1 keeps it until
                // the JVM ends), so nothing survives a restart, unlike the host's store, which is
                // a persistent database.
                conn = DriverManager.getConnection("jdbc:h2:mem:gai;DB_CLOSE_DELAY=-1;MODE=LEGACY", "sa", "");
                createTables();
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            BasedataProp.loader = Store::loadRef;
        }
        return conn;
    }

    /** Empties the store: every table is made anew and ids start again. */
    public static synchronized void reset() {
        try (Statement st = connection().createStatement()) {
            st.execute("DROP ALL OBJECTS");
            createTables();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        IDS.set(FIRST_ID);
    }

    public static long nextId() {
        return IDS.incrementAndGet();
    }

    // ---------------------------------------------------------------- tables

    private static void createTables() throws SQLException {
        for (MainEntityType t : Entities.all().values()) {
            if (t.getAlias() != null) {
                createTable(t, null);
            }
        }
        try (Statement st = connection().createStatement()) {
            st.execute("CREATE VIEW IF NOT EXISTS KSQL_USERTABLES AS SELECT LOWER(TABLE_NAME) KSQL_TABNAME"
                    + " FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC' AND TABLE_TYPE = 'BASE TABLE'");
        }
    }

    private static String pkCol(DynamicObjectType t) {
        return t.getPrimaryKey().getAlias();
    }

    private static void createTable(DynamicObjectType t, String parentCol) throws SQLException {
        List<String> cols = new ArrayList<>();
        List<String> locale = new ArrayList<>();
        for (IDataEntityProperty p : t.getProperties()) {
            if (p == t.getPrimaryKey()) {
                cols.add(p.getAlias() + (p.getPropertyType() == String.class ? " VARCHAR" : " BIGINT") + " PRIMARY KEY");
                if (parentCol != null && !parentCol.equalsIgnoreCase(p.getAlias())) {
                    cols.add(parentCol + " BIGINT");
                }
            } else if (p instanceof MulBasedataProp || p instanceof EntryProp) {
                createTable(((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType(), pkCol(t));
            } else if (p.getAlias() != null) {
                cols.add(p.getAlias() + " " + sqlType(p));
                if (p instanceof MuliLangTextProp) {
                    locale.add(p.getAlias() + " VARCHAR");
                }
            }
        }
        try (Statement st = connection().createStatement()) {
            st.execute("CREATE TABLE IF NOT EXISTS " + t.getAlias() + " (" + String.join(", ", cols) + ")");
            if (!locale.isEmpty()) {
                st.execute("CREATE TABLE IF NOT EXISTS " + t.getAlias() + "_l (fpkid VARCHAR PRIMARY KEY, " + pkCol(t)
                        + (Entities.hasStringId(t) ? " VARCHAR" : " BIGINT") + ", flocaleid VARCHAR, " + String.join(", ", locale) + ")");
            }
        }
    }

    private static String sqlType(IDataEntityProperty p) {
        if (p instanceof BasedataProp) {
            DynamicObjectType ref = ((BasedataProp) p).getDynamicComplexPropertyType();
            return Entities.hasStringId(ref) ? "VARCHAR" : "BIGINT";
        }
        if (p instanceof IntegerProp) {
            return "INT";
        }
        if (p instanceof LongProp || p.getPropertyType() == Long.class) {
            return "BIGINT";
        }
        if (p instanceof DecimalProp) {
            return "DECIMAL(38,10)";
        }
        if (p instanceof BooleanProp) {
            return "CHAR(1)";
        }
        if (p instanceof DateTimeProp) {
            return "TIMESTAMP";
        }
        return "VARCHAR";
    }

    // ---------------------------------------------------------------- save and delete

    private static boolean emptyId(Object pk) {
        return pk == null || "".equals(pk) || (pk instanceof Number && ((Number) pk).longValue() == 0L);
    }

    /** Gives a new object its id. */
    public static void assignId(DynamicObject obj) {
        if (emptyId(obj.getPkValue())) {
            obj.setPkValue(Entities.hasStringId(obj.getDynamicObjectType()) ? String.valueOf(nextId()) : (Object) nextId());
        }
    }

    /** Saves the objects with their entries (each gets an id when it has none). */
    public static synchronized void save(DynamicObject... objects) {
        for (DynamicObject obj : objects) {
            DynamicObjectType t = obj.getDynamicObjectType();
            if (t.getAlias() == null) {
                throw new IllegalArgumentException("实体 " + t.getName() + " 没有数据表，不能保存");
            }
            assignId(obj);
            saveRow(t, obj, null, null);
            obj.setFromDatabase(true);
        }
    }

    private static void saveRow(DynamicObjectType t, DynamicObject row, String parentCol, Object parentId) {
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        Object pk = row.getPkValue();
        cols.add(pkCol(t));
        vals.add(pk);
        if (parentCol != null && !parentCol.equalsIgnoreCase(pkCol(t))) {
            cols.add(parentCol);
            vals.add(parentId);
        }
        for (IDataEntityProperty p : t.getProperties()) {
            if (p != t.getPrimaryKey() && !(p instanceof DynamicCollectionProperty) && p.getAlias() != null) {
                cols.add(p.getAlias());
                Object v = dbValue(row.get(p));
                vals.add(v == null && p instanceof BasedataProp && "BIGINT".equals(sqlType(p)) ? (Object) 0L : v);
            }
        }
        String marks = String.join(", ", java.util.Collections.nCopies(cols.size(), "?"));
        update("MERGE INTO " + t.getAlias() + " (" + String.join(", ", cols) + ") KEY(" + pkCol(t) + ") VALUES (" + marks + ")", vals.toArray());
        deleteChildren(t, pk);
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof MuliLangTextProp) {
                ILocaleString s = (ILocaleString) row.get(p);
                for (Map.Entry<String, String> e : s == null ? new LinkedHashMap<String, String>().entrySet() : s.entrySet()) {
                    update("MERGE INTO " + t.getAlias() + "_l (fpkid, " + pkCol(t) + ", flocaleid, " + p.getAlias()
                            + ") KEY(fpkid) VALUES (?, ?, ?, ?)", pk + "_" + e.getKey(), pk, e.getKey(), e.getValue());
                }
            } else if (p instanceof DynamicCollectionProperty) {
                DynamicObjectType item = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                int seq = 1;
                for (DynamicObject child : (DynamicObjectCollection) row.get(p)) {
                    if (emptyId(child.getPkValue())) {
                        child.setPkValue(nextId());
                    }
                    if (child.containsProperty("seq")) {
                        child.set("seq", seq++);
                    }
                    saveRow(item, child, pkCol(t), pk);
                }
            }
        }
    }

    private static Object dbValue(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Date) {
            return new Timestamp(((Date) v).getTime());
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v != null && !(v instanceof Number) && !(v instanceof String)) {
            return v.toString();
        }
        return v;
    }

    /** Deletes a row's entries, multilingual texts and multi-basedata rows (not the row itself). */
    private static void deleteChildren(DynamicObjectType t, Object pk) {
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof MuliLangTextProp) {
                update("DELETE FROM " + t.getAlias() + "_l WHERE " + pkCol(t) + " = ?", pk);
                break;
            }
        }
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectType item = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                for (Object childId : column("SELECT " + pkCol(item) + " FROM " + item.getAlias() + " WHERE " + pkCol(t) + " = ?", pk)) {
                    deleteChildren(item, childId);
                }
                update("DELETE FROM " + item.getAlias() + " WHERE " + pkCol(t) + " = ?", pk);
            }
        }
    }

    public static synchronized int delete(DynamicObjectType t, Object... pks) {
        int n = 0;
        for (Object pk : pks) {
            deleteChildren(t, pk);
            n += update("DELETE FROM " + t.getAlias() + " WHERE " + pkCol(t) + " = ?", pk);
        }
        return n;
    }

    public static synchronized int delete(String entity, QFilter... filters) {
        MainEntityType t = type(entity);
        return delete(t, ids(t, filters, null, -1, -1).toArray());
    }

    // ---------------------------------------------------------------- load

    public static MainEntityType type(String entity) {
        MainEntityType t = Entities.get(entity);
        if (t == null) {
            throw new IllegalArgumentException("实体 " + entity + " 未定义 (entities.txt)");
        }
        return t;
    }

    /** The whole object with its entries and referred basedata, or null. */
    public static synchronized DynamicObject load(DynamicObjectType t, Object pk) {
        if (emptyId(pk) || t.getAlias() == null) {
            return null;
        }
        if (!Entities.hasStringId(t) && pk instanceof String) {
            pk = Long.valueOf((String) pk);
        }
        List<DynamicObject> rows = readRows(t, "SELECT * FROM " + t.getAlias() + " WHERE " + pkCol(t) + " = ?", pk);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static DynamicObject loadRef(DynamicObjectType t, Object pk) {
        if (t.getAlias() == null || DEPTH.get() > 1) {
            return null;
        }
        DEPTH.set(DEPTH.get() + 1);
        try {
            return load(t, pk);
        } finally {
            DEPTH.set(DEPTH.get() - 1);
        }
    }

    public static synchronized List<DynamicObject> load(String entity, QFilter[] filters, String orderBy, int start, int limit) {
        MainEntityType t = type(entity);
        List<DynamicObject> list = new ArrayList<>();
        for (Object id : ids(t, filters, orderBy, start, limit)) {
            list.add(load(t, id));
        }
        return list;
    }

    private static List<DynamicObject> readRows(DynamicObjectType t, String sql, Object... params) {
        List<DynamicObject> rows = new ArrayList<>();
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    DynamicObject row = new DynamicObject(t);
                    for (IDataEntityProperty p : t.getProperties()) {
                        if (!(p instanceof DynamicCollectionProperty) && p.getAlias() != null && !(p instanceof MuliLangTextProp)) {
                            row.set(p, fromDb(p, rs.getObject(p.getAlias())));
                        }
                    }
                    rows.add(row);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
        for (DynamicObject row : rows) {
            Object pk = row.getPkValue();
            for (IDataEntityProperty p : t.getProperties()) {
                if (p instanceof MuliLangTextProp) {
                    ILocaleString s = (ILocaleString) row.get(p);
                    for (Map<String, Object> l : maps("SELECT flocaleid, " + p.getAlias() + " v FROM " + t.getAlias() + "_l WHERE " + pkCol(t) + " = ?", pk)) {
                        s.setItem((String) l.get("FLOCALEID"), (String) l.get("V"));
                    }
                } else if (p instanceof DynamicCollectionProperty) {
                    DynamicObjectType item = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                    String order = item.getProperty("seq") != null ? " ORDER BY fseq" : "";
                    DynamicObjectCollection coll = (DynamicObjectCollection) row.get(p);
                    coll.addAll(readRows(item, "SELECT * FROM " + item.getAlias() + " WHERE " + pkCol(t) + " = ?" + order, pk));
                }
            }
            row.setFromDatabase(true);
        }
        return rows;
    }

    private static Object fromDb(IDataEntityProperty p, Object v) {
        if (v instanceof java.sql.Clob) {
            try {
                java.sql.Clob c = (java.sql.Clob) v;
                v = c.getSubString(1, (int) c.length());
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        if (p instanceof BasedataProp) {
            return v == null ? null : ((DynamicProperty) p).convert(v);
        }
        if (p instanceof BooleanProp) {
            return "1".equals(v) || Boolean.TRUE.equals(v);
        }
        if (v instanceof Timestamp) {
            return new Date(((Timestamp) v).getTime());
        }
        return DynamicSimpleProperty.convertTo(p.getPropertyType(), v);
    }

    // ---------------------------------------------------------------- query

    /** Primary keys of the rows matching the filters, in order. */
    public static synchronized List<Object> ids(MainEntityType t, QFilter[] filters, String orderBy, int start, int limit) {
        SqlPaths sql = new SqlPaths(t);
        List<Object> params = new ArrayList<>();
        String where = sql.where(filters, params);
        String order = sql.orderBy(orderBy);
        String cols = "m." + pkCol(t) + (order.isEmpty() ? "" : ", " + order.replaceAll("(?i) (asc|desc)", ""));
        Set<Object> ids = new LinkedHashSet<>();
        for (Object[] r : rows("SELECT " + cols + " FROM " + sql.from() + where + (order.isEmpty() ? "" : " ORDER BY " + order), params.toArray())) {
            ids.add(r[0]);
        }
        List<Object> list = new ArrayList<>(ids);
        int from = Math.max(0, start);
        int to = limit < 0 ? list.size() : Math.min(list.size(), from + limit);
        return from >= to ? new ArrayList<>() : new ArrayList<>(list.subList(from, to));
    }

    /** Flat rows of the selected fields ("a, b.c as x"), as the query service gives them. */
    public static synchronized DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        MainEntityType t = type(entity);
        SqlPaths sql = new SqlPaths(t);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        List<String> exprs = new ArrayList<>();
        List<IDataEntityProperty> props = new ArrayList<>();
        boolean entryField = false;
        for (String item : selectFields.split(",")) {
            String[] parts = item.trim().split("\\s+(?i:as\\s+)?");
            if (parts[0].isEmpty()) {
                continue;
            }
            if ("*".equals(parts[0])) {
                for (IDataEntityProperty p : t.getProperties()) {
                    if (!(p instanceof DynamicCollectionProperty)) {
                        exprs.add(sql.column(p.getName()));
                        props.add(sql.lastProperty);
                        rowType.registerProperty(new DynamicProperty(p.getName(), Object.class));
                    }
                }
                continue;
            }
            int joins = sql.entryJoins;
            exprs.add(sql.column(parts[0]));
            entryField |= sql.entryJoins > joins || sql.lastInEntry;
            props.add(sql.lastProperty);
            rowType.registerProperty(new DynamicProperty(parts.length > 1 ? parts[parts.length - 1] : parts[0], Object.class));
        }
        List<Object> params = new ArrayList<>();
        String where = sql.where(filters, params);
        String order = sql.orderBy(orderBy);
        boolean distinct = sql.entryJoins > 0 && !entryField && order.isEmpty();
        String text = "SELECT " + (distinct ? "DISTINCT " : "") + String.join(", ", exprs) + " FROM " + sql.from() + where
                + (order.isEmpty() ? "" : " ORDER BY " + order) + (top > 0 ? " LIMIT " + top : "");
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (Object[] r : rows(text, params.toArray())) {
            DynamicObject row = new DynamicObject(rowType);
            for (int i = 0; i < r.length; i++) {
                IDataEntityProperty p = props.get(i);
                row.set(i, p instanceof BasedataProp ? r[i] : fromDb(p, r[i]));
            }
            result.add(row);
        }
        return result;
    }

    // ---------------------------------------------------------------- plain SQL

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object v = params[i];
            if (v instanceof Boolean) {
                v = (Boolean) v ? "1" : "0";
            } else if (v instanceof Date && !(v instanceof java.sql.Date) && !(v instanceof Timestamp)) {
                v = new Timestamp(((Date) v).getTime());
            }
            ps.setObject(i + 1, v);
        }
    }

    public static synchronized int update(String sql, Object... params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static synchronized List<Object[]> rows(String sql, Object... params) {
        List<Object[]> rows = new ArrayList<>();
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                int n = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    Object[] r = new Object[n];
                    for (int i = 0; i < n; i++) {
                        r[i] = rs.getObject(i + 1);
                    }
                    rows.add(r);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
        return rows;
    }

    private static List<Object> column(String sql, Object... params) {
        List<Object> list = new ArrayList<>();
        for (Object[] r : rows(sql, params)) {
            list.add(r[0]);
        }
        return list;
    }

    private static List<Map<String, Object>> maps(String sql, Object... params) {
        List<Map<String, Object>> list = new ArrayList<>();
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        m.put(rs.getMetaData().getColumnLabel(i).toUpperCase(), rs.getObject(i));
                    }
                    list.add(m);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
        return list;
    }

    /** Turns property paths ("user.name", "entryentity.tool.id") into columns, adding the joins they need. */
    static final class SqlPaths {
        private final MainEntityType root;
        private final Map<String, String> aliases = new LinkedHashMap<>();
        private final List<String> joins = new ArrayList<>();
        int entryJoins;
        boolean lastInEntry;
        IDataEntityProperty lastProperty;

        SqlPaths(MainEntityType root) {
            this.root = root;
        }

        String from() {
            return root.getAlias() + " m" + (joins.isEmpty() ? "" : " " + String.join(" ", joins));
        }

        private String join(String key, DynamicObjectType type, String on) {
            String alias = aliases.get(key);
            if (alias == null) {
                alias = "j" + (aliases.size() + 1);
                aliases.put(key, alias);
                joins.add("LEFT JOIN " + type.getAlias() + " " + alias + " ON " + on.replace("$", alias));
            }
            return alias;
        }

        String column(String path) {
            DynamicObjectType type = root;
            String alias = "m";
            String key = "";
            String[] segs = path.split("\\.");
            lastInEntry = false;
            for (int i = 0; i < segs.length; i++) {
                String name = segs[i];
                boolean last = i == segs.length - 1;
                IDataEntityProperty p = type.getProperty(name);
                if (p == null && name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
                    p = type.getProperty(name.substring(0, name.length() - 3));
                    last = true;
                }
                if (p == null) {
                    throw new IllegalArgumentException("实体 " + root.getName() + " 没有属性 " + path);
                }
                key = key + "." + p.getName();
                if (p instanceof DynamicCollectionProperty) {
                    DynamicObjectType item = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                    alias = join(key, item, "$." + pkCol(type) + " = " + alias + "." + pkCol(type));
                    entryJoins++;
                    type = item;
                    lastInEntry = true;
                    if (last) {
                        lastProperty = item.getPrimaryKey();
                        return alias + "." + pkCol(item);
                    }
                    continue;
                }
                if (last || (p instanceof BasedataProp && "id".equalsIgnoreCase(segs[i + 1]) && i + 2 == segs.length)) {
                    lastProperty = p;
                    return alias + "." + p.getAlias();
                }
                if (!(p instanceof BasedataProp)) {
                    throw new IllegalArgumentException("实体 " + root.getName() + " 的属性 " + path + " 不能再取下级");
                }
                DynamicObjectType ref = ((BasedataProp) p).getDynamicComplexPropertyType();
                alias = join(key, ref, "$." + pkCol(ref) + " = " + alias + "." + p.getAlias());
                type = ref;
            }
            throw new IllegalArgumentException(path);
        }

        String where(QFilter[] filters, List<Object> params) {
            List<String> parts = new ArrayList<>();
            for (QFilter f : filters == null ? new QFilter[0] : filters) {
                if (f != null) {
                    parts.add(condition(f, params));
                }
            }
            return parts.isEmpty() ? "" : " WHERE " + String.join(" AND ", parts);
        }

        String orderBy(String orderBy) {
            if (orderBy == null || orderBy.trim().isEmpty()) {
                return "";
            }
            List<String> parts = new ArrayList<>();
            for (String item : orderBy.split(",")) {
                String[] w = item.trim().split("\\s+");
                parts.add(column(w[0]) + (w.length > 1 && "desc".equalsIgnoreCase(w[1]) ? " DESC" : " ASC"));
            }
            return String.join(", ", parts);
        }

        private String condition(QFilter f, List<Object> params) {
            String prop = f.getProperty().trim();
            String lhs = prop.matches("-?\\d+") ? prop : column(prop);
            String cp = f.getCP().trim().toLowerCase();
            Object v = plain(f.getValue());
            String s;
            switch (cp) {
                case "=":
                case "!=":
                case "<>":
                    if (v == null) {
                        s = lhs + ("=".equals(cp) ? " IS NULL" : " IS NOT NULL");
                    } else {
                        s = lhs + ("=".equals(cp) ? " = ?" : " <> ?");
                        params.add(v);
                    }
                    break;
                case ">":
                case ">=":
                case "<":
                case "<=":
                case "like":
                case "not like":
                    s = lhs + " " + cp.toUpperCase() + " ?";
                    params.add(v);
                    break;
                case "ftlike":
                    s = lhs + " LIKE ?";
                    params.add("%" + v + "%");
                    break;
                case "in":
                case "not in":
                    List<Object> items = new ArrayList<>();
                    if (v instanceof Collection) {
                        items.addAll((Collection<?>) v);
                    } else if (v instanceof Object[]) {
                        items.addAll(Arrays.asList((Object[]) v));
                    } else if (v != null && v.getClass().isArray()) {
                        for (int i = 0; i < java.lang.reflect.Array.getLength(v); i++) {
                            items.add(java.lang.reflect.Array.get(v, i));
                        }
                    } else {
                        items.add(v);
                    }
                    if (items.isEmpty()) {
                        s = "in".equals(cp) ? "1 = 0" : "1 = 1";
                    } else {
                        s = lhs + ("in".equals(cp) ? " IN (" : " NOT IN (") + String.join(", ", java.util.Collections.nCopies(items.size(), "?")) + ")";
                        for (Object item : items) {
                            params.add(plain(item));
                        }
                    }
                    break;
                case "is null":
                case "is not null":
                    s = lhs + " " + cp.toUpperCase();
                    break;
                default:
                    throw new IllegalArgumentException("不支持的比较符 " + f.getCP());
            }
            for (QFilter.QFilterNest n : f.getNests(true)) {
                s = "(" + s + (n.isAnd() ? " AND " : " OR ") + condition(n.getFilter(), params) + ")";
            }
            return s;
        }

        private static Object plain(Object v) {
            if (v instanceof DynamicObject) {
                return ((DynamicObject) v).getPkValue();
            }
            if (v instanceof Boolean) {
                return (Boolean) v ? "1" : "0";
            }
            if (v instanceof BigDecimal || v instanceof Number || v instanceof String || v == null) {
                return v;
            }
            if (v instanceof Date) {
                return new Timestamp(((Date) v).getTime());
            }
            if (v instanceof Enum) {
                return v.toString();
            }
            return v;
        }
    }
}
