// Stand-in for the maker's agent toolkit: an agent's context: its registered tools and its memory.
package kd.ai.mindstack.agent.engine;

import java.util.ArrayList;
import java.util.List;

import kd.ai.mindstack.agent.llm.LLM;
import kd.ai.mindstack.agent.tool.ToolObject;
import kd.ai.mindstack.data.message.Message;

public class AgentContext {
    private final LLM llm;

    private AgentContext(LLM llm) {
        this.llm = llm;
    }

    public static AgentContext of(LLM llm) {
        return new AgentContext(llm);
    }

    public ToolService getToolService() {
        return new ToolService();
    }

    public Memory getMemory() {
        return new Memory();
    }

    public class ToolService {
        public List<ToolObject> getTools() {
            return llm.getTools();
        }
    }

    public class Memory {
        /** The conversation so far, oldest first. */
        public List<Message> getSnapshot() {
            return new ArrayList<>(llm.getMemory());
        }
    }
}
