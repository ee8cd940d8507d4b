/*
 * Mutable holder for an agent's display and upload settings, filled through setters and read
 * through getters. Nothing here validates or links the values to one another.
 */
package kd.ai.gai.core.domain.dto.agent;

/**
 * 智能体（gai_agent）作为助手技能时用到的信息：id、编码、名称、头像、背景色、开场白、描述，
 * 以及可上传的文件（是否支持、类型的 JSON 数组、最多个数）。
 */
public class Agent {
    /**
     * A primitive long, so an agent that was never given an id reads 0 rather than null.
     */
    private long agentId;
    private String number;
    private String name;
    private String picture;
    private String bgColor;
    private String prologue;
    private String description;
    /**
     * Kept as unparsed text. This class never checks that it is a valid JSON array, so parsing and
     * handling bad input fall to whoever reads it.
     */
    private String resources;
    /**
     * A Boolean rather than a boolean, so it has three states: true, false, and null when never
     * set. Unboxing a null into a boolean throws NullPointerException.
     */
    private Boolean support;
    /**
     * Null until set. As with support, unboxing it to an int without a null check throws.
     */
    private Integer maxNumber;

    public long getAgentId() {
        return agentId;
    }

    public void setAgentId(long agentId) {
        this.agentId = agentId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getBgColor() {
        return bgColor;
    }

    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }

    public String getPrologue() {
        return prologue;
    }

    public void setPrologue(String prologue) {
        this.prologue = prologue;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getResources() {
        return resources;
    }

    public void setResources(String resources) {
        this.resources = resources;
    }

    public Boolean getSupport() {
        return support;
    }

    public void setSupport(Boolean support) {
        this.support = support;
    }

    public Integer getMaxNumber() {
        return maxNumber;
    }

    public void setMaxNumber(Integer maxNumber) {
        this.maxNumber = maxNumber;
    }
}
