/*
 * Bundles what a single tool call needs: which tool and operation to use, the tool type, the
 * parameter values as a JSON object and extra request headers. Everything is set through setters
 * and is null or 0 until then.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.agent.tool.ToolConstant;

/**
 * 一次接口调用的参数：工具、接口、入参与请求头
 */
public class BaseAPI {

    private long toolId;
    private String operationId;
    /**
     * Stored by reference, so any change a caller makes to the JSONObject after setting it is
     * visible through getToolParams.
     */
    private JSONObject toolParams;
    /**
     * Also stored by reference and null until set, so code that wants to add a header must create
     * and set the map first.
     */
    private Map<String, String> header;
    private ToolConstant.ToolType toolType;

    public long getToolId() {
        return toolId;
    }

    public void setToolId(long toolId) {
        this.toolId = toolId;
    }

    public String getOperationId() {
        return operationId;
    }

    public void setOperationId(String operationId) {
        this.operationId = operationId;
    }

    public JSONObject getToolParams() {
        return toolParams;
    }

    public void setToolParams(JSONObject toolParams) {
        this.toolParams = toolParams;
    }

    public Map<String, String> getHeader() {
        return header;
    }

    public void setHeader(Map<String, String> header) {
        this.header = header;
    }

    public ToolConstant.ToolType getToolType() {
        return toolType;
    }

    public void setToolType(ToolConstant.ToolType toolType) {
        this.toolType = toolType;
    }
}
