// ER graph engine stand-in (the maker's other product): graphization. graphize reads a graphize
// scheme's business rows into an in-memory graph: a node for each row of the schema's entities
// (the main entity's rows under its filter and increment field, the rows their foreign keys refer
// to, their entry rows) and an edge for each reference. It keeps the main rows' keys in the
// scheme's PK temp table, the texts of the rows in the schema's dictionary, and logs each run
// (entity gai_eg_graphize_log, a row per entity with its count and, for the main entity, the
// increment value reached). unGraphize drops a scheme's graph (and the schema's dictionary).
package kd.ai.ergraph.service;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.ergraph.schema.Attribute;
import kd.ai.ergraph.schema.AttributeOfFK;
import kd.ai.ergraph.schema.DataType;
import kd.ai.ergraph.schema.Entity;
import kd.ai.ergraph.schema.RefEntityAttribute;
import kd.ai.ergraph.schema.Schema;
import kd.ai.gai.core.enuz.ergraph.TriggerTypeEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterMetadata;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Store;

public class GraphizeService {
    private static final String LOG = "gai_eg_graphize_log";
    private static final String LOG_ENTRY = "logentity_treeentryentity";
    private static final Map<Long, Map<String, Map<String, Object>>> NODES = new ConcurrentHashMap<>();
    private static final Map<Long, Set<String>> EDGES = new ConcurrentHashMap<>();
    private static final Map<Long, Set<String>> DICTS = new ConcurrentHashMap<>();

    public static GraphizeService create() {
        return new GraphizeService();
    }

    public void graphize(long schemaId, long graphizeSchemaId, TriggerTypeEnum triggerType) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG);
        log.set("graphizeschema", graphizeSchemaId);
        log.set("triggertype", triggerType.name());
        log.set("starttime", new Date());
        Run run = new Run(graphizeSchemaId, schemaId);
        try {
            Schema schema = Schema.from(BusinessDataServiceHelper.loadSingle(schemaId, "gai_ergraph_entity_schema").getString("schema_tag"));
            DynamicObject scheme = BusinessDataServiceHelper.loadSingle(graphizeSchemaId, "gai_eg_graphize_schema");
            DynamicObject main = null;
            for (DynamicObject row : scheme.getDynamicObjectCollection("entity_treeentryentity")) {
                if (DataType.MainEntity.name().equals(row.getString("entitytype"))) {
                    main = row;
                }
            }
            String tag = main == null ? null : main.getString("entityconfig_tag");
            JSONObject config = tag == null || tag.isEmpty() ? new JSONObject() : JSON.parseObject(tag);
            List<QFilter> filters = new ArrayList<>();
            FilterCondition condition = SerializationUtils.fromJsonString(config.getString("filters"), FilterCondition.class);
            for (SimpleFilterRow row : condition == null ? new ArrayList<SimpleFilterRow>() : condition.getFilterRow()) {
                String compareType = FilterMetadata.get().getCompareTypeByCompareTypeId(row.getCompareType()).getOperate();
                filters.add(new QFilter(row.getFieldName(), compareType, row.getValue().isEmpty() ? null : row.getValue().get(0).getValue()));
            }
            String incField = config.getString("incField");
            String incValue = lastIncValue(graphizeSchemaId);
            if (incField != null && !incField.isEmpty() && incValue != null) {
                filters.add(new QFilter(incField, ">", incValue));
            }
            Entity root = schema.getAggregateRoot();
            DynamicObjectCollection mainRows = read(run, root.getName(), "", null, null, root, filters.toArray(new QFilter[0]), incField);
            for (DynamicObject row : mainRows) {
                Object inc = incField == null || incField.isEmpty() ? null : row.get(incField);
                String text = inc instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) inc) : inc == null ? null : inc.toString();
                if (text != null && (incValue == null || text.compareTo(incValue) > 0)) {
                    incValue = text;
                }
            }
            String pkTable = main == null ? null : main.getString("pktemptable");
            for (DynamicObject row : mainRows) {
                if (pkTable != null && !pkTable.isEmpty()) {
                    Store.update("MERGE INTO " + pkTable + " (fpkid) KEY(fpkid) VALUES (?)", String.valueOf(row.get("id")));
                }
            }
            for (DynamicObject row : scheme.getDynamicObjectCollection("entity_treeentryentity")) {
                DynamicObject logRow = log.getDynamicObjectCollection(LOG_ENTRY).addNew();
                logRow.set("entity", row.getString("entity"));
                logRow.set("entitytitle", row.getString("entitytitle"));
                logRow.set("entitytype", row.getString("entitytype"));
                logRow.set("count", run.counts.getOrDefault(row.getString("entity"), 0));
                logRow.set("incvalue", row == main ? incValue : null);
            }
            log.set("status", "success");
        } catch (RuntimeException e) {
            log.set("status", "fail");
            log.set("message", e.toString());
        }
        log.set("nodecount", run.nodes.size());
        log.set("edgecount", run.edges.size());
        log.set("endtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    /** The increment value the last successful run of the scheme reached on its main entity. */
    private static String lastIncValue(long graphizeSchemaId) {
        QFilter filter = new QFilter("graphizeschema", "=", graphizeSchemaId).and("status", "=", "success")
                .and(LOG_ENTRY + ".entitytype", "=", DataType.MainEntity.name());
        DynamicObjectCollection last = QueryServiceHelper.query(LOG, LOG_ENTRY + ".incvalue inc", filter.toArray(), "id desc", 1);
        return last.isEmpty() ? null : last.get(0).getString("inc");
    }

    /**
     * Reads an entity's rows (through the root entity, under prefix for an entry) into the graph,
     * then the rows its foreign keys refer to and its entries' rows.
     */
    private DynamicObjectCollection read(Run run, String root, String prefix, String owner, String ownerPrefix, Entity entity,
                                         QFilter[] filters, String extraField) {
        Set<String> fields = new LinkedHashSet<>();
        fields.add(prefix + "id");
        if (owner != null) {
            fields.add(ownerPrefix + "id");
        }
        List<Attribute> values = new ArrayList<>();
        List<RefEntityAttribute> refs = new ArrayList<>();
        for (Attribute a : entity.getAttributes()) {
            if (a instanceof RefEntityAttribute) {
                refs.add((RefEntityAttribute) a);
            }
            if (!(a instanceof RefEntityAttribute) || a instanceof AttributeOfFK) {
                values.add(a);
                fields.add(prefix + a.getName());
            }
        }
        if (extraField != null && !extraField.isEmpty()) {
            fields.add(extraField);
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(root, String.join(",", fields), filters);
        Set<Object> ids = new LinkedHashSet<>();
        Map<String, Set<Object>> refIds = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            Object pk = row.get(prefix + "id");
            if (pk == null || "0".equals(pk.toString()) || !ids.add(pk)) {
                continue;
            }
            String node = entity.getName() + "#" + pk;
            Map<String, Object> attributes = new LinkedHashMap<>();
            for (Attribute a : values) {
                Object v = row.get(prefix + a.getName());
                attributes.put(a.getName(), v);
                if (a instanceof AttributeOfFK && v != null && !"0".equals(v.toString())) {
                    Entity ref = ((AttributeOfFK) a).getRefEntity();
                    run.edges.add(node + " -" + a.getName() + "-> " + ref.getName() + "#" + v);
                    refIds.computeIfAbsent(a.getName(), k -> new LinkedHashSet<>()).add(v);
                } else if (a.getDataType() == DataType.String && v != null) {
                    run.dict.add(entity.getName() + "." + a.getName() + "=" + v);
                }
            }
            run.nodes.put(node, attributes);
            if (owner != null) {
                run.edges.add(owner + "#" + row.get(ownerPrefix + "id") + " -" + entity.getName() + "-> " + node);
            }
        }
        run.counts.merge(entity.getName(), ids.size(), Integer::sum);
        for (RefEntityAttribute ref : refs) {
            if (ref instanceof AttributeOfFK) {
                Set<Object> fk = refIds.get(ref.getName());
                if (fk != null) {
                    read(run, ref.getRefEntity().getName(), "", null, null, ref.getRefEntity(),
                            new QFilter("id", "in", new ArrayList<>(fk)).toArray(), null);
                }
            } else {
                read(run, root, prefix + ref.getName() + ".", entity.getName(), prefix, ref.getRefEntity(), filters, null);
            }
        }
        return rows;
    }

    public void unGraphize(long schemaId, long graphizeSchemaId, boolean withDict) {
        NODES.remove(graphizeSchemaId);
        EDGES.remove(graphizeSchemaId);
        if (withDict) {
            DICTS.remove(schemaId);
        }
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(graphizeSchemaId, "gai_eg_graphize_schema");
        for (DynamicObject row : scheme.getDynamicObjectCollection("entity_treeentryentity")) {
            String pkTable = row.getString("pktemptable");
            if (pkTable != null && !pkTable.isEmpty()) {
                Store.update("DELETE FROM " + pkTable);
            }
        }
    }

    /** The graph of a scheme and the dictionary of its schema, as a run adds to them. */
    private static final class Run {
        final Map<String, Map<String, Object>> nodes;
        final Set<String> edges;
        final Set<String> dict;
        final Map<String, Integer> counts = new LinkedHashMap<>();

        Run(long graphizeSchemaId, long schemaId) {
            nodes = NODES.computeIfAbsent(graphizeSchemaId, k -> new ConcurrentHashMap<>());
            edges = EDGES.computeIfAbsent(graphizeSchemaId, k -> ConcurrentHashMap.newKeySet());
            dict = DICTS.computeIfAbsent(schemaId, k -> ConcurrentHashMap.newKeySet());
        }
    }
}
