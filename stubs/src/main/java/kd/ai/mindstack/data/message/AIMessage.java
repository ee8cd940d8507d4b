// Stand-in for the maker's agent toolkit: the model's answer, with the tokens of the prompt and of the answer.
package kd.ai.mindstack.data.message;

public class AIMessage extends AbstractAIMessage {
    private final int promptTokens;
    private final int completionTokens;

    public AIMessage(String text, int promptTokens, int completionTokens) {
        super(text);
        this.promptTokens = promptTokens;
        this.completionTokens = completionTokens;
    }

    public int getPromptTokens() {
        return promptTokens;
    }

    public int getCompletionTokens() {
        return completionTokens;
    }
}
