package kd.ai.gai.core.engine.flow;

/**
 * 自定义操作（插件）节点：操作定义 gai_operation 的 id。
 */
public class JavaPluginAction extends Action {
    private long actionId;

    public long getActionId() {
        return actionId;
    }

    public void setActionId(long actionId) {
        this.actionId = actionId;
    }
}
