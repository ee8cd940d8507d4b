/*
 * Appends chat items to a per-agent JSON array kept as text in the session's app cache. It reads
 * the stored array, adds the new items and writes the whole array back.
 */
package kd.ai.gai.core.service;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.ai.gai.core.domain.dto.ChatItem;
import kd.ai.gai.core.engine.EngineCache;
import kd.bos.entity.cache.IAppCache;

/**
 * 会话的对话历史：按会话和智能体（0 是助手本身）依次记在会话的引擎缓存中。
 */
public class ChatHistoryService {
    public static void save(String chatSessionId, long agentId, List<ChatItem> items) {
        IAppCache cache = EngineCache.getAppCache(chatSessionId);
        // One key per agent, e.g. agentId 0 gives "chat_history_0".
        String key = "chat_history_" + agentId;
        String saved = cache.get(key, String.class);
        JSONArray history = saved == null ? new JSONArray() : JSON.parseArray(saved);
        history.addAll(items);
        cache.put(key, history.toJSONString());
    }
}
