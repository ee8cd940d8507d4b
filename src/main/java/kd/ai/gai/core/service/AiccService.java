/*
 * Reads model service settings from aicc_service through QueryServiceHelper and reshapes each row
 * into a number list or a plain map. The enable column is compared as text, so only the value "1"
 * counts as on. Every call queries afresh and nothing is cached.
 */
package kd.ai.gai.core.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 模型服务配置（aicc_service）。
 */
public class AiccService {
    /** 已配置且启用的模型服务编码。 */
    public static List<String> getAiccInstanceList() {
        // The enable = "1" filter runs in the query itself, so disabled services never reach the
        // list. The order is whatever the query returns.
        return QueryServiceHelper.query("aicc_service", "number", new QFilter[]{new QFilter("enable", "=", "1")})
                .stream().map(o -> o.getString("number")).collect(Collectors.toList());
    }

    /**
     * 编码对应的大模型服务：{number, name, llm（服务所用的模型编码）}；没有该服务时为 null。
     */
    public static Map<String, Object> queryLlmAiccService(String number) {
        // Both conditions must match, so a number that belongs to a service of another type also
        // yields null.
        DynamicObject row = QueryServiceHelper.queryOne("aicc_service", "number, name, llm",
                new QFilter[]{new QFilter("number", "=", number), new QFilter("type", "=", "llm")});
        if (row == null) {
            return null;
        }
        Map<String, Object> service = new HashMap<>();
        service.put("number", row.getString("number"));
        service.put("name", row.getString("name"));
        service.put("llm", row.getString("llm"));
        return service;
    }

    /**
     * 大模型服务，每个一个 {number, name, active, limit, agentIdsTag}；active 表示已配置且启用，limit 表示只给
     * agentIdsTag（逗号分隔的智能体 id）中的智能体用。
     */
    public static List<Map<String, Object>> getLlmList() {
        return getServiceList("llm");
    }

    /** 文档解析服务（类型 docparse），同 getServiceList。 */
    public static List<Map<String, Object>> getDocParseList() {
        return getServiceList("docparse");
    }

    /**
     * 某一类（type：llm、embedding、rerank）模型服务，按编码排序；modelTags 是模型的标签（JSON 数组 [{tagKey}]，没有标签时为 null）。
     */
    public static List<Map<String, Object>> getServiceList(String type) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("aicc_service", "number, name, enable, limit, agentids_tag, modeltags",
                new QFilter[]{new QFilter("type", "=", type)}, "number")) {
            Map<String, Object> service = new HashMap<>();
            service.put("number", row.getString("number"));
            service.put("name", row.getString("name"));
            // "1" maps to true; any other value, null included, maps to false.
            service.put("active", "1".equals(row.getString("enable")));
            service.put("limit", row.getBoolean("limit"));
            // A null tag text becomes "", so this key never holds null.
            service.put("agentIdsTag", row.getString("agentids_tag") == null ? "" : row.getString("agentids_tag"));
            // Both null and "" become null, so an empty modeltags column is reported as having no
            // tags.
            service.put("modelTags", StringUtils.isEmpty(row.getString("modeltags")) ? null : row.getString("modeltags"));
            list.add(service);
        }
        return list;
    }
}
