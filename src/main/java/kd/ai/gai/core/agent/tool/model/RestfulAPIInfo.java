/*
 * Collects the converted shape of one REST interface: input and output parameters by name, a
 * sample request body, and whether body and response are arrays. The two maps are final and keep
 * insertion order, so callers fill them through the getters and the declared parameter order is
 * preserved.
 */
package kd.ai.gai.core.agent.tool.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 从 OpenAPI 操作转换出的 RESTful 接口信息：入参、出参、请求体示例
 */
public class RestfulAPIInfo {

    private final Map<String, ToolAPIParam> inputs = new LinkedHashMap<>();
    private final Map<String, ToolAPIParam> outputs = new LinkedHashMap<>();
    private Object bodyExample;
    /**
     * Both array flags stay false until a setter is called.
     */
    private boolean bodyArray;
    private boolean responseArray;

    public Map<String, ToolAPIParam> getInputs() {
        return inputs;
    }

    public Map<String, ToolAPIParam> getOutputs() {
        return outputs;
    }

    public Object getBodyExample() {
        return bodyExample;
    }

    public void setBodyExample(Object bodyExample) {
        this.bodyExample = bodyExample;
    }

    public boolean isBodyArray() {
        return bodyArray;
    }

    public void setBodyArray(boolean bodyArray) {
        this.bodyArray = bodyArray;
    }

    public boolean isResponseArray() {
        return responseArray;
    }

    public void setResponseArray(boolean responseArray) {
        this.responseArray = responseArray;
    }
}
