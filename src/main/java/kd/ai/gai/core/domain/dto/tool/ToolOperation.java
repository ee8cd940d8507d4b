/*
 * Describes one operation of a tool for two kinds of reader. The request side uses the method,
 * path, content type and input schema. The flow-node side uses the owning tool, tool type,
 * description and the wrapped input and output definitions. All values come through setters, and
 * the collections start out empty rather than null.
 */
package kd.ai.gai.core.domain.dto.tool;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.agent.tool.ToolConstant;

/**
 * 工具的一个接口：请求方法、路径、请求体类型与入参（参数名到 {type, paramWay, ...}）；流程节点用的所属工具、
 * 工具类型、说明和入参、出参的参数定义
 */
public class ToolOperation {

    private String operationId;
    private String operationName;
    /**
     * Held as plain text; nothing here checks it against the HTTP methods.
     */
    private String method;
    private String path;
    private String contentType;
    /**
     * A Long, so an operation with no tool id reads null rather than 0.
     */
    private Long toolId;
    private ToolConstant.ToolType type;
    private String operationDescription;
    /**
     * inputParams and outputParams start as empty ArrayLists, so their getters return non-null
     * lists on a fresh object. However, the setters accept any list, including null, and the
     * getters hand out the live list for in-place edits.
     */
    private List<ParamDefinitionWrapper> inputParams = new ArrayList<>();
    private List<ParamDefinitionWrapper> outputParams = new ArrayList<>();
    /**
     * Starts as an empty JSONObject. The getter returns that same object, so callers can add
     * entries directly, while setInputSchema replaces it outright.
     */
    private JSONObject inputSchema = new JSONObject();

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

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public JSONObject getInputSchema() {
        return inputSchema;
    }

    public void setInputSchema(JSONObject inputSchema) {
        this.inputSchema = inputSchema;
    }

    public Long getToolId() {
        return toolId;
    }

    public void setToolId(Long toolId) {
        this.toolId = toolId;
    }

    public ToolConstant.ToolType getType() {
        return type;
    }

    public void setType(ToolConstant.ToolType type) {
        this.type = type;
    }

    public String getOperationDescription() {
        return operationDescription;
    }

    public void setOperationDescription(String operationDescription) {
        this.operationDescription = operationDescription;
    }

    public List<ParamDefinitionWrapper> getInputParams() {
        return inputParams;
    }

    public void setInputParams(List<ParamDefinitionWrapper> inputParams) {
        this.inputParams = inputParams;
    }

    public List<ParamDefinitionWrapper> getOutputParams() {
        return outputParams;
    }

    public void setOutputParams(List<ParamDefinitionWrapper> outputParams) {
        this.outputParams = outputParams;
    }
}
