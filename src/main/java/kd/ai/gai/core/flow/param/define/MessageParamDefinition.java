/*
 * Text output parameter that also records how a reply message item is displayed. Both constructors
 * fix the type to STRING whatever the message type.
 */
package kd.ai.gai.core.flow.param.define;

import kd.ai.gai.core.enuz.MessageType;
import kd.ai.gai.core.flow.param.dimension.ParamType;

/**
 * 回复消息的一项内容：值是文本，messageType 说明它按文本、图片、内嵌页面还是超链接显示。
 */
public class MessageParamDefinition extends BasicParamDefinition {
    private MessageType messageType;

    public MessageParamDefinition() {
        setType(ParamType.STRING);
    }

    public MessageParamDefinition(String name, MessageType messageType) {
        super(name, ParamType.STRING);
        this.messageType = messageType;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public void setMessageType(MessageType messageType) {
        this.messageType = messageType;
    }

    /**
     * 值（如 "picture"）对应的消息类型；不是消息类型时为 null。
     */
    public static MessageType messageTypeOf(String value) {
        // Compares against each MessageType's value exactly and case-sensitively, in declaration
        // order, so the first match wins.
        for (MessageType type : MessageType.values()) {
            if (type.getValue().equals(value)) {
                return type;
            }
        }
        return null;
    }
}
