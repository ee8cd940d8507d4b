/*
 * Holds a control-strategy code string. ALL is the only value defined.
 */
package kd.ai.gai.core.enuz.agent;

/**
 * 基础资料控制策略（ctrlstrategy）
 */
public enum CtrlStrategyEnum {
    ALL("5");

    private final String id;

    CtrlStrategyEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
