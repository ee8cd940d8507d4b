/*
 * Collects the export dependencies of assistant configurations. It queries their gai_skill rows
 * and files each skill id under gai_process or gai_agent according to the skill type. Results are
 * merged into the map the caller supplies, keyed by entity name. Any other entity name leaves the
 * map unchanged.
 */
package kd.ai.gai.plugin.export;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AssistantDependExtractor {
    /**
     * The entity name is matched ignoring case, and ids are used as assistant keys in the skill
     * query. Example: the skills (p1, process) and (a1, agent) add p1 to gai_process and a1 to
     * gai_agent. An unknown skill type throws before either append runs, so dependIds is left
     * untouched. When no skills are found, empty sets are still put under both keys if those keys
     * are absent.
     */
    public static void appendAll(String entityName, Object[] ids, Map<String, Set<Object>> dependIds) {
        if (entityName.equalsIgnoreCase("gai_gpt_assistant_config")) {
            DynamicObjectCollection col = QueryServiceHelper.query("gai_skill", "skillid,skilltype",
                    new QFilter[]{new QFilter("assistant", "in", ids)});
            List<Object> agentIds = new ArrayList<>();
            List<Object> processIds = new ArrayList<>();
            for (DynamicObject skill : col) {
                Object id = skill.get("skillid");
                String skillType = skill.getString("skilltype");
                if (skillType.equalsIgnoreCase("process")) {
                    processIds.add(id);
                } else if (skillType.equalsIgnoreCase("agent")) {
                    agentIds.add(id);
                } else {
                    throw new IllegalArgumentException(ResManager.loadKDString("不支持的技能类型：%1$s",
                            "AssistantDependExtractor_auto_1",
                            "ai-gai-plugin", new Object[]{skillType}));
                }
            }
            appendIds(dependIds, "gai_process", processIds);
            appendIds(dependIds, "gai_agent", agentIds);
        }
    }

    /**
     * Adds ids to the set already stored for the entity name. Otherwise it creates a
     * LinkedHashSet, which keeps the first-seen order and drops duplicate ids.
     */
    private static void appendIds(Map<String, Set<Object>> dependIds, String entityName, List<Object> ids) {
        if (dependIds.containsKey(entityName)) {
            dependIds.get(entityName).addAll(ids);
        } else {
            dependIds.put(entityName, new LinkedHashSet<>(ids));
        }
    }

    /**
     * Merges every entry of the second map into the first. For a key missing from the first map,
     * the second map's set object itself is stored, so both maps then share it. For a key already
     * present, the two sets are combined.
     */
    private static void mergeDependIds(Map<String, Set<Object>> source, Map<String, Set<Object>> dest) {
        for (Map.Entry<String, Set<Object>> entry : dest.entrySet()) {
            Set<Object> value = source.get(entry.getKey());
            if (value == null) {
                source.put(entry.getKey(), entry.getValue());
            } else {
                value.addAll(entry.getValue());
            }
        }
    }
}
