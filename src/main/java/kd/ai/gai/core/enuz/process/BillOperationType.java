/*
 * Bill operations a node may run. Each constant holds the lower-case operation type string, e.g.
 * UNAUDIT gives unaudit.
 */
package kd.ai.gai.core.enuz.process;

/**
 * 单据操作节点可调用的单据操作：操作元数据中的操作类型。
 */
public enum BillOperationType {
    SAVE("save"),
    SUBMIT("submit"),
    UNSUBMIT("unsubmit"),
    AUDIT("audit"),
    UNAUDIT("unaudit"),
    DELETE("delete");

    private final String type;

    BillOperationType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
