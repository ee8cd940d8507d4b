/*
 * Carries one user chat turn: the skill it targets, the user's text, the chat session and named
 * input parameters as text. It is a plain bean with get/set pairs and no validation.
 */
package kd.ai.gai.core.engine.message;

import java.util.Map;

import kd.ai.gai.core.domain.vo.Skill;

/**
 * 用户发出的一条对话消息：所用技能（id、类型），用户输入，会话 id，以及入参（参数名 -> 文本值）。
 */
public class ChatMessage {
    /**
     * A primitive long, so a message without a skill id reads as 0.
     */
    private long skillId;
    private Skill.Type skillType;
    private String userInput;
    private String chatSessionId;
    /**
     * Unlike the lists in AskUserCallbackMessage, this map has no default and stays null until
     * set.
     */
    private Map<String, String> inParaMap;

    public long getSkillId() {
        return skillId;
    }

    public void setSkillId(long skillId) {
        this.skillId = skillId;
    }

    public Skill.Type getSkillType() {
        return skillType;
    }

    public void setSkillType(Skill.Type skillType) {
        this.skillType = skillType;
    }

    public String getUserInput() {
        return userInput;
    }

    public void setUserInput(String userInput) {
        this.userInput = userInput;
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public Map<String, String> getInParaMap() {
        return inParaMap;
    }

    public void setInParaMap(Map<String, String> inParaMap) {
        this.inParaMap = inParaMap;
    }
}
