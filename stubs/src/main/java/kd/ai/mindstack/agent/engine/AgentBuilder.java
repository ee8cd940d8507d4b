// Stand-in for the maker's agent toolkit: collects an agent's model, options, system prompt, tools and
// memory (earlier turns of the conversation).
package kd.ai.mindstack.agent.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import kd.ai.mindstack.agent.tool.ToolObject;
import kd.ai.mindstack.data.message.Message;
import kd.ai.mindstack.model.chat.ChatOptions;

public class AgentBuilder<T> {
    private final Function<AgentBuilder<T>, T> factory;
    private String model;
    private ChatOptions modelOptions;
    private String system;
    private final List<ToolObject> tools = new ArrayList<>();
    private final List<Message> memory = new ArrayList<>();

    public AgentBuilder(Function<AgentBuilder<T>, T> factory) {
        this.factory = factory;
    }

    public AgentBuilder<T> model(String model) {
        this.model = model;
        return this;
    }

    public AgentBuilder<T> modelOptions(ChatOptions modelOptions) {
        this.modelOptions = modelOptions;
        return this;
    }

    public AgentBuilder<T> system(String system) {
        this.system = system;
        return this;
    }

    /** Registers the tools with these identifiers (tool numbers) that the filter accepts. */
    public AgentBuilder<T> tools(List<String> identifiers, Predicate<ToolObject> filter) {
        for (ToolObject tool : ToolObject.find(identifiers)) {
            if (filter.test(tool)) {
                tools.add(tool);
            }
        }
        return this;
    }

    /** Earlier turns of the conversation, oldest first, before the agent's first message. */
    public AgentBuilder<T> memory(List<Message> messages) {
        memory.addAll(messages);
        return this;
    }

    public T build() {
        return factory.apply(this);
    }

    public String getModel() {
        return model;
    }

    public ChatOptions getModelOptions() {
        return modelOptions;
    }

    public String getSystem() {
        return system;
    }

    public List<ToolObject> getTools() {
        return tools;
    }

    public List<Message> getMemory() {
        return memory;
    }
}
