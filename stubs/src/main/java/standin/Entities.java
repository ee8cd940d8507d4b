// Host stand-in: the entity definitions, read from the resource "entities.txt" (one line a field):
//   ENTITY KIND [table=T] [id=string] [name=N] [like=E] [ops=KEY[:TYPE];...]  KIND: bill, base or form (a
//                                                        form has no table); like=E: it has the fields of E
//                                                        too; ops: its operations (an operation's type is its
//                                                        key unless given)
//   ENTITY.FIELD TYPE [REF] [column=C] [items=a;b] [default=V] [name=N]   (a value in double quotes may hold spaces)
//   ENTITY.ENTRY entry|treeentry|subentry [table=T]   and ENTITY.ENTRY.FIELD lines for its fields
// TYPE: text, mtext, integer, long, bigint, decimal, boolean, date, datetime, combo, picture (null when
// cleared), basedata REF, user, org, mulbasedata REF. A main entity starts with "id" (column fid); an entry
// row with "id" (fentryid, fdetailid for a sub-entry), "seq" (fseq) and, in a tree entry, "pid" (fpid);
// a multi-basedata row (table TABLE_FIELD, the field's alias) with "pkid" (fpkid) and "fbasedataid".
// Tables default to t_ENTITY and t_ENTITY_ENTRY, columns to f + the field name (basedata: f + name + id).
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.UserProp;

public final class Entities {
    private static Map<String, MainEntityType> types;
    /** Entities whose primary key is a string. */
    private static final List<String> STRING_IDS = new ArrayList<>();
    /** The operations an entity's definition declares, each {key, type}. */
    private static final Map<String, List<String[]>> OPERATIONS = new LinkedHashMap<>();

    private Entities() {
    }

    public static synchronized Map<String, MainEntityType> all() {
        if (types == null) {
            types = new LinkedHashMap<>();
            try (InputStream in = Entities.class.getClassLoader().getResourceAsStream("entities.txt")) {
                if (in != null) {
                    parse(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return types;
    }

    public static MainEntityType get(String name) {
        return name == null ? null : all().get(name);
    }

    /** The operations the entity's definition declares, each {key, type}; none when it declares none. */
    public static List<String[]> operations(String entity) {
        all();
        return OPERATIONS.getOrDefault(entity, new ArrayList<>());
    }

    public static boolean hasStringId(DynamicObjectType type) {
        return STRING_IDS.contains(type.getName());
    }

    private static void parse(BufferedReader reader) throws IOException {
        List<String[]> fieldLines = new ArrayList<>();
        Map<String, List<String>> likes = new LinkedHashMap<>();
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\\s+");
            if (parts[0].contains(".")) {
                fieldLines.add(parts);
                continue;
            }
            if (types.containsKey(parts[0])) {
                System.err.println("entities.txt: " + parts[0] + " is declared twice; the first declaration stands");
                continue;
            }
            Map<String, String> opts = options(parts, 2);
            MainEntityType type = "bill".equals(parts[1]) ? new BillEntityType(parts[0])
                    : "base".equals(parts[1]) ? new BasedataEntityType(parts[0]) : new MainEntityType(parts[0]);
            if (!"form".equals(parts[1])) {
                type.setAlias(opts.getOrDefault("table", "t_" + parts[0]));
            }
            type.setAppId(opts.get("app"));
            if (opts.containsKey("name")) {
                type.setDisplayName(new LocaleString(opts.get("name")));
            }
            if (opts.containsKey("ops")) {
                List<String[]> ops = new ArrayList<>();
                for (String op : opts.get("ops").split(";")) {
                    String[] keyType = op.split(":");
                    ops.add(new String[]{keyType[0], keyType.length > 1 ? keyType[1] : keyType[0]});
                }
                OPERATIONS.put(parts[0], ops);
            }
            boolean stringId = "string".equals(opts.get("id"));
            if (stringId) {
                STRING_IDS.add(parts[0]);
            }
            type.registerProperty(column(stringId ? new TextProp("id") : new LongProp("id"), "fid"));
            types.put(parts[0], type);
            if (opts.containsKey("like")) {
                likes.computeIfAbsent(opts.get("like"), k -> new ArrayList<>()).add(parts[0]);
            }
        }
        for (String[] parts : fieldLines) {
            String path = parts[0];
            int dot = path.lastIndexOf('.');
            addField(owner(path.substring(0, dot)), path.substring(dot + 1), parts);
            String root = path.substring(0, path.indexOf('.'));
            for (String child : likes.getOrDefault(root, new ArrayList<>())) {
                addField(owner(child + path.substring(root.length(), dot)), path.substring(dot + 1), parts);
            }
        }
    }

    private static DynamicObjectType owner(String path) {
        String[] seg = path.split("\\.");
        DynamicObjectType t = types.get(seg[0]);
        if (t == null) {
            throw new IllegalStateException("entities.txt: entity " + seg[0] + " is not declared");
        }
        for (int i = 1; i < seg.length; i++) {
            t = ((EntryProp) t.getProperty(seg[i])).getDynamicCollectionItemPropertyType();
        }
        return t;
    }

    private static Map<String, String> options(String[] parts, int from) {
        Map<String, String> opts = new LinkedHashMap<>();
        for (int i = from; i < parts.length; i++) {
            String part = parts[i];
            while (part.contains("=\"") && !part.endsWith("\"") && i + 1 < parts.length) {
                part += " " + parts[++i];
            }
            int eq = part.indexOf('=');
            if (eq > 0) {
                String value = part.substring(eq + 1);
                opts.put(part.substring(0, eq), value.startsWith("\"") ? value.substring(1, value.length() - 1) : value);
            } else {
                opts.put("ref", parts[i]);
            }
        }
        return opts;
    }

    private static <T extends DynamicProperty> T column(T p, String column) {
        p.setAlias(column);
        return p;
    }

    private static void addField(DynamicObjectType owner, String name, String[] parts) {
        if (owner.getProperty(name) != null) {
            System.err.println("entities.txt: " + parts[0] + " is declared twice; the first declaration stands");
            return;
        }
        Map<String, String> opts = options(parts, 2);
        String type = parts[1];
        String col = opts.getOrDefault("column", "f" + name);
        DynamicProperty p;
        switch (type) {
            case "text":
                p = new TextProp(name);
                break;
            case "mtext":
                p = new MuliLangTextProp(name);
                break;
            case "picture":
                p = new PictureProp(name);
                break;
            case "integer":
                p = new IntegerProp(name);
                break;
            case "long":
                p = new LongProp(name);
                break;
            case "bigint":
                p = new BigIntProp(name);
                break;
            case "decimal":
                p = new DecimalProp(name);
                break;
            case "boolean":
                p = new BooleanProp(name);
                break;
            case "date":
                p = new DateProp(name);
                break;
            case "datetime":
                p = new DateTimeProp(name);
                break;
            case "combo":
                ComboProp combo = new ComboProp(name);
                if (opts.containsKey("items")) {
                    for (String item : opts.get("items").split(";")) {
                        combo.getComboItems().add(new ValueMapItem(null, item, new LocaleString(item)));
                    }
                }
                p = combo;
                break;
            case "basedata":
            case "user":
            case "org":
                String ref = "user".equals(type) ? "bos_user" : "org".equals(type) ? "bos_org" : opts.get("ref");
                MainEntityType refType = refType(ref);
                p = "user".equals(type) ? new UserProp(name, ref, refType)
                        : "org".equals(type) ? new OrgProp(name, ref, refType) : new BasedataProp(name, ref, refType);
                col = opts.getOrDefault("column", "f" + name + "id");
                break;
            case "mulbasedata":
                String mref = opts.get("ref");
                EntityType item = new EntityType(name);
                item.setAlias(opts.getOrDefault("table", owner.getAlias() + "_" + name));
                item.setPrimaryKey(item.registerProperty(column(new LongProp("pkid"), "fpkid")));
                item.registerProperty(column(new BasedataProp("fbasedataid", mref, refType(mref)), "fbasedataid"));
                p = new MulBasedataProp(name, mref, item);
                item.setParent(owner);
                col = item.getAlias();
                break;
            case "entry":
            case "treeentry":
            case "subentry":
                EntryType entry = "subentry".equals(type) ? new SubEntryType(name) : new EntryType(name);
                entry.setParent(owner);
                String parentTable = owner.getAlias() == null ? "t_" + owner.getName() : owner.getAlias();
                entry.setAlias(opts.getOrDefault("table", parentTable + "_" + name));
                entry.registerProperty(column(new LongProp("id"), "subentry".equals(type) ? "fdetailid" : "fentryid"));
                entry.registerProperty(column(new IntegerProp("seq"), "fseq"));
                if ("treeentry".equals(type)) {
                    entry.registerProperty(column(new LongProp("pid"), "fpid"));
                }
                p = "subentry".equals(type) ? new SubEntryProp(name, entry) : new EntryProp(name, entry);
                col = null;
                break;
            default:
                throw new IllegalStateException("entities.txt: unknown field type " + type + " of " + parts[0]);
        }
        p.setAlias(col);
        if (opts.containsKey("name")) {
            p.setDisplayName(new LocaleString(opts.get("name")));
        }
        if (opts.containsKey("default") && p instanceof DynamicSimpleProperty) {
            ((DynamicSimpleProperty) p).setDefaultValue(p.convert(opts.get("default")));
        }
        owner.registerProperty(p);
    }

    private static MainEntityType refType(String ref) {
        MainEntityType t = types.get(ref);
        if (t == null) {
            throw new IllegalStateException("entities.txt: basedata " + ref + " is not declared");
        }
        return t;
    }
}
