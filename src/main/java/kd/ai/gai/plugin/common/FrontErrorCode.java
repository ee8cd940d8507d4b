/*
 * Error codes that the flow designer's front end reports for invalid graphs, each paired with a
 * localized message. parse turns an integer code back into its constant.
 */
package kd.ai.gai.plugin.common;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum FrontErrorCode {
    SAME_NAME(0,new MultiLangEnumBridge("节点名称不可重复", "FrontErrorCode_0", "ai-gai-plugin")),
    RING(1,new MultiLangEnumBridge("节点不可形成环路", "FrontErrorCode_1", "ai-gai-plugin")),
    NOT_LINK_OUTPUT(2,new MultiLangEnumBridge("节点连线不完整", "FrontErrorCode_2", "ai-gai-plugin")),
    DISCRETE(3,new MultiLangEnumBridge("不允许存在离散节点", "FrontErrorCode_3", "ai-gai-plugin")),
    /**
     * UNCLOSE uses the same resource key and text as NOT_LINK_OUTPUT, so both show the same
     * message.
     */
    UNCLOSE(4,new MultiLangEnumBridge("节点连线不完整", "FrontErrorCode_2", "ai-gai-plugin")),
    OTHER(5,new MultiLangEnumBridge("未知前端错误代码", "FrontErrorCode_4", "ai-gai-plugin")),;
    private int code;
    private MultiLangEnumBridge message;

    FrontErrorCode(int code, MultiLangEnumBridge message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public MultiLangEnumBridge getMessage() {
        return message;
    }

    /**
     * Returns null, not OTHER, when no code matches (for example 6), so callers must handle null.
     */
    public static FrontErrorCode parse(int code) {
        for (FrontErrorCode errorCode : FrontErrorCode.values()) {
            if (errorCode.code == code) {
                return errorCode;
            }
        }
        return null;
    }
}
