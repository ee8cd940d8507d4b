// Stand-in for the maker's agent toolkit: a plain LLM agent. It sends its system prompt and the
// user's message to the model (standin.LlmModel) and keeps the conversation in its memory.
package kd.ai.mindstack.agent.llm;

import java.util.ArrayList;
import java.util.List;

import kd.ai.mindstack.agent.engine.AgentBuilder;
import kd.ai.mindstack.agent.tool.ToolObject;
import kd.ai.mindstack.data.message.AIMessage;
import kd.ai.mindstack.data.message.Message;
import standin.LlmModel;

public class LLM {
    private final String model;
    private final String system;
    private final List<ToolObject> tools;
    private final List<Message> memory = new ArrayList<>();

    public LLM(AgentBuilder<LLM> builder) {
        this.model = builder.getModel();
        this.system = builder.getSystem();
        this.tools = builder.getTools();
        if (system != null) {
            memory.add(new Message(Message.Type.SYSTEM, system));
        }
    }

    public AIMessage generate(String user) {
        memory.add(new Message(Message.Type.USER, user));
        AIMessage answer = new AIMessage(LlmModel.chat(model, system, user).text);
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
