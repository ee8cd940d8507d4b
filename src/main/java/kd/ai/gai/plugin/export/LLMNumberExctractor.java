/*
 * Collects the ids of "aicc_service" records referenced by number from fields of other entities,
 * and merges them into a shared map of dependent ids keyed by entity name.
 */
package kd.ai.gai.plugin.export;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.ai.gai.plugin.export.utils.EntityUtils;

public class LLMNumberExctractor {

    private static final String llmEntityName = "aicc_service";

    public static void append(String entityName, Object[] ids, String[] llmFields, Map<String, Set<Object>> dependIds) {
        Object[] llmNumbers = EntityUtils.queryEntityFieldValues(entityName, ids, llmFields);
        Set<Object> llmIds = queryIdByNumbers(llmNumbers);
        // Adds to an existing set so ids gathered from several entities collect under one key;
        // otherwise the new set is stored.
        if(dependIds.containsKey(llmEntityName)){
            dependIds.get(llmEntityName).addAll(llmIds);
        }else{
            dependIds.put(llmEntityName, llmIds);
        }
    }

    public static Set<Object> queryIdByNumbers(Object[] llmNumbers){
        // The LinkedHashSet drops duplicate ids and keeps the order of the query result.
        return new LinkedHashSet<>(Arrays.asList(EntityUtils.queryIdByNumbers(llmEntityName, llmNumbers)));
    }
}
