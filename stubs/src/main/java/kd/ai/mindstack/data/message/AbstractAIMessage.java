// Stand-in for the maker's agent toolkit: a message of the model, with the tool calls it asks for.
package kd.ai.mindstack.data.message;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

public abstract class AbstractAIMessage extends Message {
    private final List<ToolCall> toolCalls = new ArrayList<>();

    protected AbstractAIMessage(String text) {
        super(Type.AI, text);
    }

    public List<ToolCall> getToolCalls() {
        return toolCalls;
    }

    public static class ToolCall {
        private final JSONObject toolCallSchema;

        public ToolCall(JSONObject toolCallSchema) {
            this.toolCallSchema = toolCallSchema;
        }

        public JSONObject getToolCallSchema() {
            return toolCallSchema;
        }
    }
}
