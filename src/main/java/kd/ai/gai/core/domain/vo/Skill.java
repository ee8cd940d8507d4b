package kd.ai.gai.core.domain.vo;

/**
 * 对话中选用的技能：id、名称、说明和类型。
 */
public class Skill {
    private String id;
    private String name;
    private String desc;
    private Type type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    /**
     * 技能类型：智能体，任务流。
     */
    public enum Type {
        AGENT, PROCESS
    }
}
