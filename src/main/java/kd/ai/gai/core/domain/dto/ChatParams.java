/*
 * Plain bean pairing a session id with one nested Message. Both stay null until set, so readers
 * must check them before use.
 */
package kd.ai.gai.core.domain.dto;

import java.util.Map;

/**
 * 发起一次对话的参数：会话与消息。
 */
public class ChatParams {
    private String sessionId;
    private Message message;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    /**
     * 消息：选用的技能及其输入参数、用户的问题
     */
    public static class Message {
        /**
         * Skill type and id are kept as text and are not checked or converted here.
         */
        private String skillType;
        private String skillId;
        /**
         * Input values keyed by parameter name, both as text. The map is null until set, so
         * readers must check it before iterating.
         */
        private Map<String, String> inputParams;
        private String query;

        public String getQuery() {
            return query;
        }

        public void setQuery(String query) {
            this.query = query;
        }

        public String getSkillType() {
            return skillType;
        }

        public void setSkillType(String skillType) {
            this.skillType = skillType;
        }

        public String getSkillId() {
            return skillId;
        }

        public void setSkillId(String skillId) {
            this.skillId = skillId;
        }

        public Map<String, String> getInputParams() {
            return inputParams;
        }

        public void setInputParams(Map<String, String> inputParams) {
            this.inputParams = inputParams;
        }
    }
}
