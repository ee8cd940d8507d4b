// Stand-in for the maker's agent toolkit: the model's answer.
package kd.ai.mindstack.data.message;

public class AIMessage extends AbstractAIMessage {
    public AIMessage(String text) {
        super(text);
    }
}
