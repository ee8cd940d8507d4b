// Stand-in for the maker's agent toolkit: the entry that builds agents.
package kd.ai.mindstack;

import kd.ai.mindstack.agent.engine.AgentBuilder;
import kd.ai.mindstack.agent.llm.LLM;

public class MindStack {
    /** A builder of a plain LLM agent. */
    public static AgentBuilder<LLM> llmBuilder() {
        return new AgentBuilder<>(LLM::new);
    }
}
