/*
 * Static helpers for tools, in three groups. The first is a prefix-marked Base64 encoding of auth
 * secrets and its inverse. The second counts and lists rows of gai_refrence_relation that point at
 * tools. The third overlays the stored auth data of a preset tool onto its config. Every relation
 * query goes through toolFilter, which keeps only rows whose refformid is gai_tool, and ids are
 * first converted to Long so they match refid.
 */
package kd.ai.gai.core.agent.tool.util;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 工具的公共方法：授权密钥的编码，工具被智能体、任务流引用的数量与明细（引用关系 gai_refrence_relation），预置工具的授权信息
 */
public class ToolUtils {

    private static final String RELATION = "gai_refrence_relation";
    private static final String TOOL = "gai_tool";
    private static final String AGENT = "gai_agent";
    private static final String PROCESS = "gai_process";
    /**
     * Marks a value as already encoded, so encoding twice changes nothing and decoding passes
     * unmarked text through. A raw secret must therefore not itself begin with this prefix.
     */
    private static final String SECRET_PREFIX = "enc:";
    private static final String[] AUTH_KEYS = {"authtype", "oauthConfig", "serviceConfig", "cosmicAccessTokenConfig", "headerList"};

    /**
     * 密钥编码后存入配置；已编码或为空的值不再编码
     */
    public static String encoderToolAuthSecret(String secret) {
        if (secret == null || secret.isEmpty() || secret.startsWith(SECRET_PREFIX)) {
            return secret;
        }
        // For example, abc becomes enc:YWJj.
        return SECRET_PREFIX + Base64.getEncoder().encodeToString(secret.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 配置中的密钥解码；未编码的值原样返回
     */
    public static String decoderToolAuthSecret(String secret) {
        if (secret == null || !secret.startsWith(SECRET_PREFIX)) {
            return secret;
        }
        // Text after the prefix must be valid Base64, or the JDK decoder throws
        // IllegalArgumentException.
        return new String(Base64.getDecoder().decode(secret.substring(SECRET_PREFIX.length())), StandardCharsets.UTF_8);
    }

    private static QFilter toolFilter(Object toolIds) {
        // A List becomes an in condition and any other value becomes an equality, so [1, 2]
        // matches refid 1 or 2.
        return new QFilter("refformid", "=", TOOL).and(new QFilter("refid", toolIds instanceof List ? "in" : "=", toolIds));
    }

    /**
     * 引用工具的智能体与任务流数
     */
    public static Integer queryRelationCount(Object toolId) {
        // Counts relation rows of every source kind. The id may be a Number or numeric text; other
        // text makes Long.valueOf throw NumberFormatException.
        return QueryServiceHelper.query(RELATION, "id", new QFilter[] {toolFilter(toLong(toolId))}).size();
    }

    /**
     * 引用工具某接口（系统 OpenAPI 的 id）的数量
     */
    public static Integer queryRelationCount(long toolId, String apiId) {
        QFilter filter = toolFilter(toolId).and(new QFilter("refsubid", "=", apiId));
        return QueryServiceHelper.query(RELATION, "id", new QFilter[] {filter}).size();
    }

    /**
     * 各工具的引用数，键为工具 id 文本
     */
    public static Map<String, Integer> queryRelationCount(List<Object> toolIds) {
        Map<String, Integer> counts = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(RELATION, "refid", new QFilter[] {toolFilter(toLongs(toolIds))})) {
            // Tools with no rows get no key rather than 0. Rows with refid 5, 5 and 7 give {5=2,
            // 7=1}.
            counts.merge(row.getString("refid"), 1, Integer::sum);
        }
        return counts;
    }

    /**
     * 各工具被智能体（agent）与任务流（process）引用的数量，键为工具 id 文本
     */
    public static Map<String, Map<String, Integer>> querySingleRelationCount(List<Object> toolIds) {
        Map<String, Map<String, Integer>> counts = new HashMap<>();
        for (Object toolId : toolIds) {
            Map<String, Integer> count = new HashMap<>();
            count.put("agent", 0);
            count.put("process", 0);
            // Keys are pre-filled with zero counts from String.valueOf of each id, so a tool with
            // no references still shows 0 for both kinds.
            counts.put(String.valueOf(toolId), count);
        }
        for (DynamicObject row : QueryServiceHelper.query(RELATION, "refid,srcformid", new QFilter[] {toolFilter(toLongs(toolIds))})) {
            // Any source form other than gai_agent is counted as process.
            String kind = AGENT.equals(row.getString("srcformid")) ? "agent" : "process";
            counts.computeIfAbsent(row.getString("refid"), k -> new HashMap<>()).merge(kind, 1, Integer::sum);
        }
        return counts;
    }

    /**
     * 引用工具的智能体，每个为 {"id": 智能体 id}
     */
    public static List<Map<String, Object>> queryRelationAgentDetail(Long toolId) {
        // A tool with no references gives a fresh empty list, never null.
        return getRefData(java.util.Collections.singleton(toolId), AGENT).getOrDefault(String.valueOf(toolId), new ArrayList<>());
    }

    /**
     * 引用各工具的 srcFormId 数据，键为工具 id 文本，每个为 {"id": 数据 id}
     */
    public static Map<String, List<Map<String, Object>>> getRefData(Set<Long> toolIds, String srcFormId) {
        Map<String, List<Map<String, Object>>> refs = new LinkedHashMap<>();
        // The set is copied into a List so that toolFilter always uses in, even for a single id.
        QFilter filter = toolFilter(new ArrayList<Object>(toolIds)).and(new QFilter("srcformid", "=", srcFormId));
        for (DynamicObject row : QueryServiceHelper.query(RELATION, "refid,srcid", new QFilter[] {filter})) {
            Map<String, Object> ref = new HashMap<>();
            ref.put("id", row.getLong("srcid"));
            // Tools without rows are absent from the map, and the LinkedHashMap keeps the order in
            // which refids first appear.
            refs.computeIfAbsent(row.getString("refid"), k -> new ArrayList<>()).add(ref);
        }
        return refs;
    }

    /**
     * 预置工具的授权与接口状态保存在 gai_tool_auth：用它的授权信息与各接口的启用、测试状态覆盖配置
     */
    public static void handlerPresetToolAuthAndAPIStatusInfo(Long toolId, JSONObject config) {
        DynamicObject auth = QueryServiceHelper.queryOne("gai_tool_auth", "auth_tag", new QFilter[] {new QFilter("toolid", "=", toolId)});
        String authTag = auth == null ? null : auth.getString("auth_tag");
        // No auth row, or an empty auth_tag, leaves config untouched.
        if (authTag == null || authTag.isEmpty()) {
            return;
        }
        JSONObject saved = JSON.parseObject(authTag);
        for (String key : AUTH_KEYS) {
            // Only keys present in the saved JSON overwrite config; the rest keep config's own
            // values.
            if (saved.containsKey(key)) {
                config.put(key, saved.get(key));
            }
        }
        JSONArray savedApis = saved.getJSONArray("apiList");
        JSONArray apis = config.getJSONArray("apiList");
        for (int i = 0; savedApis != null && apis != null && i < apis.size(); i++) {
            JSONObject api = apis.getJSONObject(i);
            for (int j = 0; j < savedApis.size(); j++) {
                JSONObject savedApi = savedApis.getJSONObject(j);
                // Every config API is compared with every saved API by operationId. Config APIs
                // without one are never changed, and if two saved entries share an operationId,
                // the later one wins.
                if (api.getString("operationId") != null && api.getString("operationId").equals(savedApi.getString("operationId"))) {
                    api.put("enable", savedApi.get("enable"));
                    api.put("testStatus", savedApi.get("testStatus"));
                }
            }
        }
    }

    private static Long toLong(Object id) {
        // A Number is truncated by longValue, so 5.9 becomes 5; anything else is parsed from its
        // text.
        return id instanceof Number ? ((Number) id).longValue() : Long.valueOf(String.valueOf(id));
    }

    private static List<Object> toLongs(List<Object> ids) {
        List<Object> longs = new ArrayList<>();
        for (Object id : ids) {
            longs.add(toLong(id));
        }
        return longs;
    }
}
