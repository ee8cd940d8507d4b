package kd.ai.gai.core.enuz;

/**
 * 对话控件发来的事件。
 */
public enum RequestActionType {
    getChatItemList,
    preview
}
