package kd.ai.gai.core.domain.vo;

/**
 * 对话中选用的技能。
 */
public class Skill {

    /**
     * 技能类型
     */
    public enum Type {
        AGENT
    }
}
