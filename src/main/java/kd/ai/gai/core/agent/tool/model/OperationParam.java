/*
 * Holds one HTTP operation in flat form. OpenAPIUtils fills it either from a parsed API document
 * or from one entry of a tool's own configuration, carrying method, path, texts, the chosen body
 * media type, the parameter list and the raw requestBody and responses JSON.
 */
package kd.ai.gai.core.agent.tool.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * OpenAPI 的一个操作：方法、路径、说明、请求参数（parameters）与请求体（requestBody）
 */
public class OperationParam {

    /**
     * Uppercase when taken from a document; copied as written when taken from tool configuration.
     */
    private String method;
    private String path;
    private String summary;
    private String description;
    private String operationId;
    /**
     * Only one media type is kept here, the first key of the body's content map; the full map
     * stays inside requestBody.
     */
    private String contentType;
    /**
     * Starts as an empty array so OpenAPIUtils can add parameters without a null check.
     */
    private JSONArray parameters = new JSONArray();
    /**
     * Null when the operation has no body; otherwise an object whose content maps media type to
     * schema.
     */
    private JSONObject requestBody;
    /**
     * Copied as is from a document; operations built from tool configuration leave it null.
     */
    private JSONObject responses;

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

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getOperationId() {
        return operationId;
    }

    public void setOperationId(String operationId) {
        this.operationId = operationId;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public JSONArray getParameters() {
        return parameters;
    }

    public void setParameters(JSONArray parameters) {
        this.parameters = parameters;
    }

    public JSONObject getRequestBody() {
        return requestBody;
    }

    public void setRequestBody(JSONObject requestBody) {
        this.requestBody = requestBody;
    }

    public JSONObject getResponses() {
        return responses;
    }

    public void setResponses(JSONObject responses) {
        this.responses = responses;
    }
}
