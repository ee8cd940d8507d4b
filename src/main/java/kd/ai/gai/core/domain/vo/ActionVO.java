/*
 * One action for the chat control, pairing a ResultActionType with an untyped payload whose shape
 * depends on the type.
 */
package kd.ai.gai.core.domain.vo;

import kd.ai.gai.core.enuz.ResultActionType;

/**
 * 对话控件的一个动作：类型和数据。
 */
public class ActionVO {
    private ResultActionType type;
    private Object data;

    public ResultActionType getType() {
        return type;
    }

    public void setType(ResultActionType type) {
        this.type = type;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
