/*
 * Kinds of content a chat can forward to a business page; only javaAction exists.
 */
package kd.ai.gai.core.enuz;

/**
 * 对话转发到业务页面的内容类型：javaAction 是缓存在页面中的前端动作。
 */
public enum ForwardType {
    javaAction
}
