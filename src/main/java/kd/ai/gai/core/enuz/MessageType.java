/*
 * Content kinds of a reply message, each with a stored value and a localized display text.
 */
package kd.ai.gai.core.enuz;

import kd.bos.dataentity.resource.ResManager;

/**
 * 回复消息的内容类型。
 */
public enum MessageType {
    Text("文本", "text"),
    Picture("图片", "picture"),
    Iframe("内嵌页面", "iframe"),
    HyperLink("超链接", "hyperlink");

    private final String text;
    private final String value;

    MessageType(String text, String value) {
        this.text = text;
        this.value = value;
    }

    public String getText() {
        // The resource key is built from the value; for example, Text uses "MessageType_text",
        // with the Chinese text as the default.
        return ResManager.loadKDString(text, "MessageType_" + value, "ai-gai-core");
    }

    public String getValue() {
        return value;
    }
}
