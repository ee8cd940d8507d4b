/*
 * A mutable bean holding one question text, which stays null until setQuestion stores a value.
 */
package kd.ai.gai.core.domain.vo;

/**
 * 推荐的提问。
 */
public class SuggestedAskData {
    private String question;

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }
}
