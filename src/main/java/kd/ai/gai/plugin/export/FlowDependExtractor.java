/*
 * Finds the records a process flow depends on, so they can be exported with it. For gai_process or
 * gai_process_template records, the flow column is Base64-decoded to JSON. For each action type in
 * a lookup table, its extractors run a JSONPath query that pulls one property out of every action
 * of that type. Each extractor turns the matched values into ids filed under the entity they
 * belong to, and the sets from all flows are merged into the caller's map keyed by entity name.
 * Two static tables exist, one for general dependencies and one for operation actions, and the
 * public entry points differ only in which table they pass.
 */
package kd.ai.gai.plugin.export;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class FlowDependExtractor {
    /**
     * Describes one dependency: which property to read, which entity its ids belong to, and a
     * JSONPath format with two %s slots, filled first with the action type and then with the
     * property name.
     */
    public interface ValueExtractor{
        String getPropertyName();
        String getEntityName();
        String getJsonPath();

        /**
         * By default the matched values are already the ids.
         */
        default Set<Object> convert(Set<Object> values){
            return values;
        }

    }

    public static class IDExtractor implements ValueExtractor{
        private final String entityName;
        private final String propertyName;
        private final String jsonPath;

        public IDExtractor(String entity, String propName){
            // With the default path, action type kd.ai.gai.core.engine.flow.ToolAction and
            // property toolId become $.actions[?(@.type ==
            // 'kd.ai.gai.core.engine.flow.ToolAction')].properties.toolId.
            this(entity,propName,"$.actions[?(@.type == '%s')].properties.%s");
        }
        public IDExtractor(String entity, String propName, String jsonPath){
            this.propertyName = propName;
            this.entityName = entity;
            this.jsonPath = jsonPath;
        }

        @Override
        public String getPropertyName() {
            return propertyName;
        }

        @Override
        public String getEntityName() {
            return this.entityName;
        }

        @Override
        public String getJsonPath() {
            return jsonPath;
        }

        @Override
        public Set<Object> convert(Set<Object> values) {
            // Returns a new insertion-ordered set holding the matched values.
            Set<Object> ret = new LinkedHashSet<>(values.size());
            for (Object value : values) {
                if(value instanceof Number && !value.equals(0)){
                    ret.add(value);
                }else {
                    ret.add(value);
                }
            }
            return ret;
        }
    }

    /**
     * Reads a model number from an action and files the matching ids under aicc_service.
     */
    public static class LLMNumberExtractor extends IDExtractor{

        public LLMNumberExtractor(String propName) {
            super("aicc_service", propName);
        }

        public LLMNumberExtractor(String propName,String jsonPath) {
            super("aicc_service", propName,jsonPath);
        }

        @Override
        public Set<Object> convert(Set<Object> values) {
            // The matched values are numbers rather than ids, so they go to
            // LLMNumberExctractor.queryIdByNumbers, whose result becomes the id set.
            return LLMNumberExctractor.queryIdByNumbers(values.toArray());
        }
    }

    /**
     * Reads the universalRepoPriorityMap property of actions and files its keys under
     * aikm_knl_manager.
     */
    public static class RepoIdExtractor extends IDExtractor{

        public RepoIdExtractor() {
            super("aikm_knl_manager", "universalRepoPriorityMap");
        }

        @Override
        public String getJsonPath() {
            return super.getJsonPath();
        }

        @Override
        public Set<Object> convert(Set<Object> values) {
            Set<Object> ret = new LinkedHashSet<>(values.size());
            for (Object value : values) {
                // Each match is a JSON object whose keys are ids, so {"101":1,"205":2} yields 101
                // and 205. Non-object matches are dropped, and a key that is not a number throws,
                // which extract catches and logs.
                if(value instanceof JSONObject){
                    ret.addAll(((JSONObject)value).keySet().stream().map(Long::parseLong).collect(Collectors.toList()));
                }
            }
            return ret;
        }
    }

    static final Log log = LogFactory.getLog(FlowDependExtractor.class);
    /**
     * Both tables map an action type name to the extractors run for it; they are filled once in
     * the static block and only read afterwards.
     */
    static final Map<String,ValueExtractor[]> dependencyExtractors = new HashMap<>();
    static final Map<String,ValueExtractor[]> gptOpExtractors = new HashMap<>();

    static {
        IDExtractor llmPrompt = new IDExtractor("gai_prompt", "llmPromptId");
        LLMNumberExtractor llmNumberExtractor = new LLMNumberExtractor("llm");
        LLMNumberExtractor llmNumberExtractor2 = new LLMNumberExtractor("llmNumber");
        // Repo reply actions keep their model number one level deeper, under repoReplyConfig, so
        // this extractor uses its own path format.
        LLMNumberExtractor repoReplyllmNumberExtractor = new LLMNumberExtractor("llm","$.actions[?(@.type == '%s')].properties.repoReplyConfig.%s");
        IDExtractor toolId = new IDExtractor("gai_tool", "toolId");
        IDExtractor gptOpId = new IDExtractor("gai_operation", "actionId");
        // One extractor instance may serve several action types, and several entries can target
        // aicc_service; extract merges such results instead of overwriting them.
        dependencyExtractors.put("kd.ai.gai.core.engine.flow.LLMAction", new ValueExtractor[]{llmPrompt,llmNumberExtractor});
        dependencyExtractors.put("kd.ai.gai.core.engine.flow.BillNLQueryAction", new ValueExtractor[]{llmNumberExtractor});
        dependencyExtractors.put("kd.ai.gai.core.engine.flow.RecommendAction", new ValueExtractor[]{llmNumberExtractor2});
        dependencyExtractors.put("kd.ai.gai.core.engine.flow.ToolAction", new ValueExtractor[]{toolId});
        dependencyExtractors.put("kd.ai.gai.core.engine.flow.RepoReplyAction", new ValueExtractor[]{repoReplyllmNumberExtractor});

        gptOpExtractors.put("kd.ai.gai.core.engine.flow.JavaPluginAction", new ValueExtractor[]{gptOpId});

    }

    public static void appendAll(String entityName, Object[] ids, Map<String, Set<Object>> dependIds) {
        append( entityName, ids, dependIds, dependencyExtractors);
    }

    public static void appendOperation(String entityName, Object[] ids, Map<String, Set<Object>> dependIds) {
        append( entityName, ids, dependIds, gptOpExtractors);
    }

    private static void append(String entityName, Object[] ids, Map<String, Set<Object>> dependIds,Map<String, ValueExtractor[]> dict) {
        // Only process and process template records carry a flow; for any other entity nothing is
        // added.
        if(entityName.equals("gai_process") || entityName.equals("gai_process_template")){
            // One query loads the flow column of all given ids, and each record's findings are
            // merged in turn.
            DynamicObjectCollection col2 = QueryServiceHelper.query(entityName, "flow", new QFilter[]{new QFilter("id","in",ids)});
            for (DynamicObject item : col2) {
                String flow = item.getString("flow");
                Map<String, Set<Object>> extracts = extract(flow,dict);
                FlowDependExtractor.mergeDependIds(dependIds, extracts);
            }
        }
    }

    /**
     * Despite the names, source is the map being filled and dest holds the new findings. A new key
     * takes the incoming set object itself, while an existing key gets the new ids added, so
     * duplicates collapse.
     */
    private static void mergeDependIds(Map<String, Set<Object>> source,Map<String, Set<Object>> dest) {
        for (Map.Entry<String, Set<Object>> entry : dest.entrySet()) {
            Set<Object> value = source.get(entry.getKey());
            if(value == null){
                source.put(entry.getKey(),entry.getValue());
                continue;
            }
            value.addAll(entry.getValue());
        }
    }

    /**
     * Returns a fresh map from entity name to the ids found, and an empty flow gives an empty map.
     * Decoding errors are not caught here, but a failure in a single extractor is logged and the
     * rest still run.
     */
    public static Map<String, Set<Object>> extract(String flow, Map<String, ValueExtractor[]> typeProps) {
        if(StringUtils.isEmpty(flow)){
            return new HashMap<>();
        }
        String json = new String(Base64.getDecoder().decode(flow), StandardCharsets.UTF_8);
        Map<String, Set<Object>> dependIds = new HashMap<>();
        for (Map.Entry<String, ValueExtractor[]> entry : typeProps.entrySet()) {
            String actionType = entry.getKey();
            ValueExtractor[] extractors = entry.getValue();
            for (ValueExtractor extractor : extractors) {
                String propName = extractor.getPropertyName();
                String fmt = extractor.getJsonPath();
                String jsonPath = String.format(fmt, actionType, propName);
                String entityName = extractor.getEntityName();
                try {
                    Object propValues = JSONPath.eval(json, jsonPath);
                    // A filter path yields an array of the property's values from every matching
                    // action; any other result is ignored.
                    if(propValues instanceof JSONArray){
                        Set<Object> set = new LinkedHashSet<>((JSONArray) propValues);
                        Set<Object> converted = extractor.convert(set);
                        // several action types may depend on the same entity, keep the ids of all of them
                        Set<Object> existing = dependIds.get(entityName);
                        if(existing != null){
                            // A copy is merged so that the set already stored for the entity is
                            // not changed in place.
                            Set<Object> merged = new LinkedHashSet<>(existing);
                            if(converted != null){
                                merged.addAll(converted);
                            }
                            converted = merged;
                        }
                        dependIds.put(entityName, converted);
                    }
                } catch (Exception ex){
                    ex.printStackTrace();
                    log.error("extract dependIds error",ex);
                }
            }
        }
        return dependIds;
    }
}
