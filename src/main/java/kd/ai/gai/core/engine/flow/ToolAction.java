/*
 * Holds the settings of a tool (service component) node on top of what BatchAction carries.
 * JsonUtil builds this class for nodes whose type resolves to ProcessNodeType.Tool and fills it
 * through these get/set pairs.
 */
package kd.ai.gai.core.engine.flow;

/**
 * 服务组件（工具）节点：工具 gai_tool 的 id。
 */
public class ToolAction extends BatchAction {
    /**
     * A boxed Long, so a node saved without a tool id reads back as null rather than 0.
     */
    private Long toolId;
    private String toolType;
    private String toolName;
    /**
     * The operation fields and toolInfo are plain strings; nothing here checks that they match
     * toolId.
     */
    private String operationId;
    private String operationName;
    private String toolInfo;

    public Long getToolId() {
        return toolId;
    }

    public void setToolId(Long toolId) {
        this.toolId = toolId;
    }

    public String getToolType() {
        return toolType;
    }

    public void setToolType(String toolType) {
        this.toolType = toolType;
    }

    public String getToolName() {
        return toolName;
    }

    public void setToolName(String toolName) {
        this.toolName = toolName;
    }

    public String getOperationId() {
        return operationId;
    }

    public void setOperationId(String operationId) {
        this.operationId = operationId;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public String getToolInfo() {
        return toolInfo;
    }

    public void setToolInfo(String toolInfo) {
        this.toolInfo = toolInfo;
    }
}
