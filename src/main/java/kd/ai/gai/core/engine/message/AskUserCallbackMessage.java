/*
 * Extends ForwardMessage with the question an ask-user node posed, the options it offered and the
 * options the user confirmed. This message is what resumes the paused flow once the answer
 * arrives.
 */
package kd.ai.gai.core.engine.message;

import java.util.ArrayList;
import java.util.List;

/**
 * 提问用户节点等待的回答：提出的问题和可选项，用户选中的项。
 */
public class AskUserCallbackMessage extends ForwardMessage {
    private String question;
    /**
     * Both lists start empty, so the getters return null only if a setter was given null.
     */
    private List<String> options = new ArrayList<>();
    private List<String> confirmOptions = new ArrayList<>();

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public List<String> getOptions() {
        return options;
    }

    public void setOptions(List<String> options) {
        this.options = options;
    }

    public List<String> getConfirmOptions() {
        return confirmOptions;
    }

    public void setConfirmOptions(List<String> confirmOptions) {
        this.confirmOptions = confirmOptions;
    }
}
