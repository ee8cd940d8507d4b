package kd.ai.gai.core.domain.dto.tool;

import com.alibaba.fastjson.JSONObject;

/**
 * 工具的一个接口：请求方法、路径、请求体类型与入参（参数名到 {type, paramWay, ...}）
 */
public class ToolOperation {

    private String operationId;
    private String operationName;
    private String method;
    private String path;
    private String contentType;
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
}
