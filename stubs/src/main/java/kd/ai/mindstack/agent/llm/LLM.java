// Stand-in for the maker's agent toolkit: a plain LLM agent. It sends its system prompt, its memory
// (the earlier turns it was built with) and the user's message to the model (standin.LlmModel), and
// keeps the conversation in its memory.
package kd.ai.mindstack.agent.llm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ai.mindstack.agent.engine.AgentBuilder;
import kd.ai.mindstack.agent.tool.ToolObject;
import kd.ai.mindstack.data.message.AIMessage;
import kd.ai.mindstack.data.message.Message;
import standin.LlmModel;

public class LLM {
    private final String model;
    private final List<ToolObject> tools;
    private final List<Message> memory = new ArrayList<>();

    public LLM(AgentBuilder<LLM> builder) {
        this.model = builder.getModel();
        this.tools = builder.getTools();
        if (builder.getSystem() != null) {
            memory.add(new Message(Message.Type.SYSTEM, builder.getSystem()));
        }
        memory.addAll(builder.getMemory());
    }

    public AIMessage generate(String user) {
        memory.add(new Message(Message.Type.USER, user == null ? "" : user));
        List<Map<String, String>> messages = new ArrayList<>();
        for (Message message : memory) {
            Map<String, String> sent = new LinkedHashMap<>();
            sent.put("role", message.getType() == Message.Type.AI ? "assistant" : message.getType().getValue());
            sent.put("content", message.getText());
            messages.add(sent);
        }
        LlmModel.Reply reply = LlmModel.chat(model, messages);
        AIMessage answer = new AIMessage(reply.text, reply.promptTokens, reply.completionTokens);
        memory.add(answer);
        return answer;
    }

    public List<ToolObject> getTools() {
        return tools;
    }

    public List<Message> getMemory() {
        return memory;
    }
}
