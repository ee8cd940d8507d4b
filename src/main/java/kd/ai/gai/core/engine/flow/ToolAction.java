package kd.ai.gai.core.engine.flow;

/**
 * 服务组件（工具）节点：工具 gai_tool 的 id。
 */
public class ToolAction extends BatchAction {
    private Long toolId;

    public Long getToolId() {
        return toolId;
    }

    public void setToolId(Long toolId) {
        this.toolId = toolId;
    }
}
