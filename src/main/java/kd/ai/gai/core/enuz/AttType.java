/*
 * The kinds of attachment that can accompany a chat; only document exists.
 */
package kd.ai.gai.core.enuz;

/**
 * 对话中附件（参考文件等）的类型。
 */
public enum AttType {
    document
}
