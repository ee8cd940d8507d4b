/*
 * Tag names that are written as [name]…[/name] markers around message content.
 */
package kd.ai.gai.core.enuz.agent;

/**
 * 消息内容中的标记：[名称]…[/名称] 包住的部分由对话控件按标记展示（gaireferenceurl 是一条参考链接）。
 */
public enum GaiTagEnum {
    gaireferenceurl
}
