/*
 * Mutable bean for a skill offered in chat. It holds the skill's identity and display text, its
 * kind, and whether it supports deep thinking. It also holds suggested questions, display details
 * such as picture, background color and prologue, and its upload limits, order, default language
 * and source. It has no logic: every field is a plain getter and setter pair.
 */
package kd.ai.gai.core.domain.vo;

/**
 * 对话中选用的技能：id、名称、说明和类型，是否支持深度思考，推荐提问。
 */
public class Skill {
    private String id;
    private String name;
    private String desc;
    private Type type;
    /**
     * Primitive, so it reads false until set.
     */
    private boolean supportDs;
    /**
     * Null until set; it is not started as an empty list.
     */
    private java.util.List<SuggestedAskData> suggestedAsks;
    private String number;
    private String picture;
    private String bgColor;
    private String prologue;
    private String serviceDes;
    /**
     * Upload limits for the skill; null until set.
     */
    private ResourceVO resourceVO;
    /**
     * Integer, so an unset order is null rather than 0, and unboxing it to int throws
     * NullPointerException.
     */
    private Integer order;
    private String defaultLang;
    private kd.ai.gai.core.enuz.SkillSrcEnum skillSrc;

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

    public boolean isSupportDs() {
        return supportDs;
    }

    public void setSupportDs(boolean supportDs) {
        this.supportDs = supportDs;
    }

    public java.util.List<SuggestedAskData> getSuggestedAsks() {
        return suggestedAsks;
    }

    public void setSuggestedAsks(java.util.List<SuggestedAskData> suggestedAsks) {
        this.suggestedAsks = suggestedAsks;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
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

    public String getServiceDes() {
        return serviceDes;
    }

    public void setServiceDes(String serviceDes) {
        this.serviceDes = serviceDes;
    }

    public ResourceVO getResourceVO() {
        return resourceVO;
    }

    public void setResourceVO(ResourceVO resourceVO) {
        this.resourceVO = resourceVO;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public String getDefaultLang() {
        return defaultLang;
    }

    public void setDefaultLang(String defaultLang) {
        this.defaultLang = defaultLang;
    }

    public kd.ai.gai.core.enuz.SkillSrcEnum getSkillSrc() {
        return skillSrc;
    }

    public void setSkillSrc(kd.ai.gai.core.enuz.SkillSrcEnum skillSrc) {
        this.skillSrc = skillSrc;
    }

    /**
     * 技能类型：智能体，任务流。
     */
    public enum Type {
        /**
         * HandlerFactory sends a ChatMessage whose skill type is PROCESS to FlowEngine and AGENT
         * to AgentService; any other value, including null, gets an internal error result.
         */
        AGENT, PROCESS
    }
}
