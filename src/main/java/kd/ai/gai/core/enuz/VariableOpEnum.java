/*
 * Session-variable operations whose code is the constant name, each with a display label.
 */
package kd.ai.gai.core.enuz;

import kd.bos.dataentity.resource.ResManager;

/**
 * 设置会话变量的操作：赋值、追加（只用于数组）、清空。编码与枚举名相同。
 */
public enum VariableOpEnum {
    set("赋值"),
    append("追加"),
    clear("清空");

    private final String op;

    VariableOpEnum(String op) {
        this.op = op;
    }

    public String getOp() {
        // The label is looked up under the key VariableOpEnum_ plus the name, e.g.
        // VariableOpEnum_append, with the stored Chinese text as the default.
        return ResManager.loadKDString(op, "VariableOpEnum_" + name(), "ai-gai-core");
    }

    public String getCode() {
        return name();
    }
}
