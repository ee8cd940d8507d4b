/*
 * Keeps chat state in memory for this process in three concurrent maps: string values per session,
 * the context per session, and the session each root page belongs to. Nothing here evicts entries;
 * they stay until they are removed by key or overwritten. getContext falls back to the
 * gai_chat_session table when a session is not in memory.
 */
package kd.ai.gai.core.engine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.ai.gai.core.enuz.SLIDEENV;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 对话缓存：按会话保存的键值，以及根页面与对话的对应关系。
 */
public class FlowCacheData {
    private static final Map<String, Map<String, String>> CACHE = new ConcurrentHashMap<>();
    private static final Map<String, RootPageIdContext> ROOT_PAGE_CONTEXTS = new ConcurrentHashMap<>();
    private static final Map<String, Context> CONTEXTS = new ConcurrentHashMap<>();

    /**
     * 会话的上下文；本进程中没有时由保存的会话（gai_chat_session：助手、用户）重建并缓存，会话也没有保存时为 null。
     */
    public static Context getContext(String sessionId) {
        // A null id returns null without touching the map, because ConcurrentHashMap rejects null
        // keys.
        Context context = sessionId == null ? null : CONTEXTS.get(sessionId);
        if (context != null || sessionId == null) {
            return context;
        }
        DynamicObject stored = QueryServiceHelper.queryOne("gai_chat_session", "assistantid, userid",
                new QFilter[]{new QFilter("chatsessionid", "=", sessionId)});
        if (stored == null) {
            return null;
        }
        // The rebuilt context has only the session, assistant, user and time. slideenv is set to
        // ASSISTANT, flowId is 0, and no skill, pages or trace id are restored.
        context = new Context();
        context.setChatSessionId(sessionId);
        context.setSlideenv(SLIDEENV.ASSISTANT);
        context.setAssistantId(stored.getLong("assistantid"));
        context.setUserId(stored.getLong("userid"));
        context.setTime(System.currentTimeMillis());
        CONTEXTS.put(sessionId, context);
        return context;
    }

    public static void putContext(String sessionId, Context context) {
        CONTEXTS.put(sessionId, context);
    }

    /**
     * 取出并删除一个值。
     */
    public static String getAndRemoveCache(String sessionId, String key) {
        Map<String, String> values = CACHE.get(sessionId);
        // remove returns the old value, so a second call for the same key returns null.
        return values == null ? null : values.remove(key);
    }

    public static String getCache(String sessionId, String key) {
        Map<String, String> values = CACHE.get(sessionId);
        return values == null ? null : values.get(key);
    }

    public static void putCache(String sessionId, String key, String value) {
        // A null value removes the key, because ConcurrentHashMap cannot store nulls; the
        // session's map is still created either way.
        Map<String, String> values = CACHE.computeIfAbsent(sessionId, k -> new ConcurrentHashMap<>());
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public static void clearCache(String sessionId, String key) {
        Map<String, String> values = CACHE.get(sessionId);
        if (values != null) {
            values.remove(key);
        }
    }

    public static RootPageIdContext getContextByRootPageId(String rootPageId) {
        return ROOT_PAGE_CONTEXTS.get(rootPageId);
    }

    public static void putRootPageId2ChatSessionId(String rootPageId, RootPageIdContext context) {
        ROOT_PAGE_CONTEXTS.put(rootPageId, context);
    }
}
