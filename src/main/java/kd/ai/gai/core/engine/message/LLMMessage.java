/*
 * Carries a direct large-model call outside any flow: the prompt to run, the user input, values
 * for the prompt's variables, whether to stream, and where the answer goes. It is a plain bean
 * filled through setters.
 */
package kd.ai.gai.core.engine.message;

import java.util.Map;

import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.engine.message.llmcallback.PromptTestCallbackMessage;

/**
 * 直接调用大模型的消息：提示词（模型、文本、输出参数），用户输入，提示词变量的值（变量 -> 值），是否流式输出，
 * 以及回答送往何处（callbackMessage）。
 */
public class LLMMessage {
    /**
     * Sends the answer to a page control. Its parseOutput flag decides whether the answer is also
     * split by the prompt's output parameters.
     */
    private PromptTestCallbackMessage callbackMessage;
    private String userInput;
    private Prompt prompt;
    /**
     * A primitive boolean, so streaming is off unless explicitly set.
     */
    private boolean stream;
    /**
     * Keyed by prompt variable name; may be null until set.
     */
    private Map<String, String> paramMap;

    public PromptTestCallbackMessage getCallbackMessage() {
        return callbackMessage;
    }

    public void setCallbackMessage(PromptTestCallbackMessage callbackMessage) {
        this.callbackMessage = callbackMessage;
    }

    public String getUserInput() {
        return userInput;
    }

    public void setUserInput(String userInput) {
        this.userInput = userInput;
    }

    public Prompt getPrompt() {
        return prompt;
    }

    public void setPrompt(Prompt prompt) {
        this.prompt = prompt;
    }

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }

    public Map<String, String> getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map<String, String> paramMap) {
        this.paramMap = paramMap;
    }
}
