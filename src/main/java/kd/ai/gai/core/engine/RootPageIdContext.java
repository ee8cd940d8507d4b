/*
 * Mutable record for a chat bound to a root page, keeping its session id, a timestamp and a string
 * map meant to be shared across pages; every field has a plain getter and setter and nothing is
 * validated.
 */
package kd.ai.gai.core.engine;

import java.util.HashMap;
import java.util.Map;

/**
 * 根页面上的对话：对话会话 id、最近活动时间和跨页面数据。
 */
public class RootPageIdContext {
    private String chatSessionId;
    private long time;
    /**
     * Starts as an empty map, so getData returns null only after setData(null).
     */
    private Map<String, String> data = new HashMap<>();

    public RootPageIdContext() {
    }

    public RootPageIdContext(String chatSessionId, long time) {
        this.chatSessionId = chatSessionId;
        this.time = time;
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public Map<String, String> getData() {
        return data;
    }

    public void setData(Map<String, String> data) {
        this.data = data;
    }
}
