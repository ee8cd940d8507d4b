/*
 * Groups the tool definition, the chosen operation and the input values for one call. All three
 * are null until set and are stored by reference.
 */
package kd.ai.gai.core.domain.dto.tool;

import java.util.Map;

/**
 * 一次工具调用：工具定义、接口与入参值
 */
public class ToolExecutionRequest {

    private ToolDefinition definition;
    private ToolOperation operation;
    /**
     * A map from String to String, so any non-text value has to be turned into text before it goes
     * in.
     */
    private Map<String, String> inputValues;

    public ToolDefinition getDefinition() {
        return definition;
    }

    public void setDefinition(ToolDefinition definition) {
        this.definition = definition;
    }

    public ToolOperation getOperation() {
        return operation;
    }

    public void setOperation(ToolOperation operation) {
        this.operation = operation;
    }

    public Map<String, String> getInputValues() {
        return inputValues;
    }

    public void setInputValues(Map<String, String> inputValues) {
        this.inputValues = inputValues;
    }
}
