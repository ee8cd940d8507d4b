/*
 * ExportTarget describes one export target: a table or entity name, export mode, route key, group,
 * ordered distinct ids, fields to null out and replacement field values. The public constructors
 * validate route key, name and ids, while Builder fills a target from a DynamicObject row and
 * resolves replacement values through an ExportContext. Equality and hashing look only at name and
 * mode, so targets that differ only in ids count as the same in sets and maps.
 */
package kd.ai.gai.plugin.export.objects;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.ai.gai.plugin.export.ksqlbuilder.ExportContext;
import kd.ai.gai.plugin.export.utils.ArrayUtils;
import kd.ai.gai.plugin.export.utils.MetaUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

import org.apache.commons.collections4.map.CaseInsensitiveMap;

public class ExportTarget {
    private String[] llmFields;
    private String group;
    private String groupId;
    private ExportMode exportMode;
    private String targetName;
    private String routeKey;
    /**
     * LinkedHashSet keeps ids in first-added order and drops repeats, so appending "1", "2", "1"
     * yields ["1", "2"].
     */
    private Set<String> exportIds;
    /**
     * Case-insensitive TreeSet, so "Name" and "name" are one field and iteration is sorted
     * ignoring case.
     */
    private Set<String> setNullFields;
    /**
     * CaseInsensitiveMap makes lookups ignore key case; a later put for "NAME" replaces an earlier
     * "name".
     */
    private final Map<String, Object> replaceFields;
    private static final String KB_TARGET_ID = "aikm_knl_manager";
    private String prefix;

    public ExportTarget(String routeKey, String groupId, String group, ExportMode exportMode, String targetName, String[] llmFields) {
        this.replaceFields = new CaseInsensitiveMap();
        // In TABLE mode the route key must be given; in ENTITY mode any passed route key is
        // ignored and derived from the target name through MetaUtils.
        if (ExportMode.TABLE == exportMode) {
            if (StringUtils.isEmpty(routeKey)) {
                throw new IllegalArgumentException("Route key cannot be empty");
            }

            this.routeKey = routeKey;
        } else {
            this.routeKey = MetaUtils.getRouteKey(targetName);
        }

        // An empty name throws; otherwise the sets start empty and llmFields keeps the caller's
        // array, which getLlmFields returns as is.
        if (StringUtils.isEmpty(targetName)) {
            throw new IllegalArgumentException("Target name cannot be empty");
        } else {
            this.group = group;
            this.groupId = groupId;
            this.exportMode = exportMode;
            this.targetName = targetName;
            this.exportIds = new LinkedHashSet<>();
            this.llmFields = llmFields;
            this.setNullFields = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        }
    }

    public ExportTarget(String routeKey, String groupId, String group, ExportMode exportMode, String targetName) {
        this(routeKey, groupId, group, exportMode, targetName, new String[0]);
    }

    public ExportTarget(String routeKey, String groupId, String group, ExportMode exportMode, String targetName, String[] exportIds, Map<String, Object> replaceFields) {
        this(routeKey, groupId, group, exportMode, targetName);
        // The id array must be non-empty; replacement values are merged only when the map is
        // non-null and non-empty.
        if (ArrayUtils.isNullOrEmpty(exportIds)) {
            throw new IllegalArgumentException("Export ids cannot be empty");
        } else {
            this.appendExportIds(exportIds);
            if (replaceFields != null && !replaceFields.isEmpty()) {
                this.appendReplaceFields(replaceFields);
            }

        }
    }

    /**
     * Only the Builder uses this. Targets built that way keep llmFields, groupId and prefix null.
     */
    private ExportTarget() {
        this.replaceFields = new CaseInsensitiveMap();
    }

    public String getPrefix() {
        return this.prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    /**
     * Only the aikm_knl_manager entity in ENTITY mode counts as a knowledge-base target; the same
     * name in TABLE mode does not.
     */
    public boolean isKB() {
        return "aikm_knl_manager".equals(this.targetName) && this.exportMode == ExportMode.ENTITY;
    }

    public String getGroup() {
        return this.group;
    }

    public String getGroupId() {
        return this.groupId;
    }

    public ExportMode getExportMode() {
        return this.exportMode;
    }

    public String getTargetName() {
        return this.targetName;
    }

    public String getRouteKey() {
        return this.routeKey;
    }

    public Set<String> getSetNullFields() {
        return this.setNullFields;
    }

    public Map<String, Object> getReplaceFields() {
        return this.replaceFields;
    }

    public void appendReplaceFields(Map<String, Object> replaceFields) {
        this.replaceFields.putAll(replaceFields);
    }

    public String[] getExportIds() {
        return this.exportIds.toArray(new String[0]);
    }

    public void appendExportIds(String... ids) {
        this.exportIds.addAll(Arrays.asList(ids));
    }

    public String[] getLlmFields() {
        return this.llmFields;
    }

    public void appendExportIds(Collection<String> ids) {
        this.exportIds.addAll(ids);
    }

    public Object[] castExportIds() {
        // TABLE mode has no entity metadata to read a key type from, so it throws; ENTITY mode
        // takes the class from the primary key property's type.
        if (this.exportMode == ExportMode.TABLE) {
            throw new IllegalArgumentException("Table mode cannot cast without class type");
        } else {
            Class<?> clazz = MetaUtils.getEntityType(this.targetName).getPrimaryKey().getPropertyType();
            return this.castExportIds(clazz);
        }
    }

    public Object[] castExportIds(Class<?> clazz) {
        // Only primitive long, primitive int and String are handled, compared by identity;
        // non-numeric ids such as "12a" make parseLong or parseInt throw NumberFormatException.
        if (clazz == Long.TYPE) {
            return Arrays.stream(this.getExportIds()).map(Long::parseLong).toArray();
        } else if (clazz == Integer.TYPE) {
            return Arrays.stream(this.getExportIds()).map(Integer::parseInt).toArray();
        } else if (clazz == String.class) {
            return this.getExportIds();
        } else {
            throw new IllegalArgumentException("Unsupported class type: " + clazz.getName());
        }
    }

    /**
     * The result is name, colon, joined ids if any, then the current time in milliseconds, so two
     * calls for the same target differ.
     */
    public String getLogInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.targetName).append(":");
        if (!ArrayUtils.isNullOrEmpty(this.exportIds)) {
            sb.append(ArrayUtils.join(this.exportIds));
        }

        sb.append(System.currentTimeMillis());
        return sb.toString();
    }

    @Override
    public int hashCode() {
        return this.targetName.hashCode() * 37 ^ this.exportMode.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        } else if (obj == this) {
            return true;
        } else if (obj instanceof ExportTarget) {
            return ((ExportTarget)obj).targetName.equals(this.targetName) && ((ExportTarget)obj).exportMode == this.exportMode;
        } else {
            return false;
        }
    }

    /**
     * Builder fills targets through the private constructor, so none of the public constructors'
     * checks on name, route key or ids run here.
     */
    public static class Builder {
        public static ExportTarget build(ExportContext ctx, DynamicObject dyn) {
            ExportTarget target = new ExportTarget();
            target.group = dyn.getString("group");
            // Mode is read from "exportmode" in any case; ENTITY derives the route key from the
            // table name, other modes read "routekey" from the row.
            target.exportMode = ExportMode.from(dyn.getString("exportmode"));
            target.targetName = dyn.getString("tablename");
            if (target.exportMode == ExportMode.ENTITY) {
                target.routeKey = MetaUtils.getRouteKey(target.targetName);
            } else {
                target.routeKey = dyn.getString("routekey");
            }

            // The ids in "targetids_tag" are split by ArrayUtils.split and kept in first-seen
            // order without repeats.
            target.exportIds = new LinkedHashSet<>(Arrays.asList(ArrayUtils.split(dyn.getString("targetids_tag"))));
            target.setNullFields = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

            // Each option row lists field names and an export field number; when the context holds
            // a replacement for that number, every listed name gets that value, and a later row
            // wins for a repeated name.
            for (DynamicObject row : dyn.getDynamicObjectCollection("exporttarget.gai_export_options_entry")) {
                String fieldNames = row.getString("fieldnames");
                String exportField = row.getString("exportfield.number");
                if (ctx.containsReplaceField(exportField)) {
                    for (String fieldName : ArrayUtils.split(fieldNames)) {
                        target.replaceFields.put(fieldName, ctx.getReplaceValue(exportField));
                    }
                }
            }

            return target;
        }

        public static List<ExportTarget> build(ExportContext ctx, List<DynamicObject> dyns) {
            return dyns.stream().map((row) -> {
                return build(ctx, row);
            }).collect(Collectors.toList());
        }
    }
}
