/*
 * Holds the state of one chat session and registers it in FlowCacheData, so later requests can
 * find it by session id or by root page id. create is the entry point: it stamps the time and the
 * current user, then puts the context in both caches before returning. Later steps fill the
 * remaining fields through setters, and putTask records the running flow and its task together.
 * flowId stays 0 until a flow is recorded.
 */
package kd.ai.gai.core.engine;

import java.util.UUID;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.domain.dto.Assistant;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.bos.context.RequestContext;

/**
 * 一个对话会话的上下文：会话 id，所在环境，助手 id，根页面、对话页面和业务页面的 id，当前技能，
 * 正在运行的任务流 id（没有时为 0），当前轮次 id，最近活动时间，发起对话的请求的跟踪 id，
 * 会话的用户、助手及其技能，报告生成智能体 id，是否用深度思考、是否可编辑报告。
 */
public class Context {
    private String chatSessionId;
    private SLIDEENV slideenv;
    private long assistantId;
    private String rootPageId;
    private String pageId;
    private String bizPageId;
    private Skill currentSkill;
    /**
     * 0 means no flow is running; create leaves it at 0.
     */
    private long flowId;
    private String roundId;
    /**
     * Milliseconds since the epoch, set by create; the same value goes into the RootPageIdContext.
     */
    private long time;
    private String chatTraceId;
    private long userId;
    private Assistant assistant;
    /**
     * Starts as an empty list, so getSkillList is non-null unless setSkillList stores null.
     */
    private List<Skill> skillList = new ArrayList<>();
    private long reportGenAgentId;
    private boolean enableDeepSeek;
    private boolean enableReportEdit;
    /**
     * Null until putTask is called; it has no separate setter.
     */
    private String taskId;

    /**
     * 开始一个新会话并缓存它，同时记下根页面与该会话的对应关系。
     */
    public static Context create(SLIDEENV slideenv, long assistantId, String rootPageId, String pageId, String bizPageId,
            Skill currentSkill) {
        // The new session id is a random UUID with its dashes removed, which gives 32 hex
        // characters.
        return create(UUID.randomUUID().toString().replace("-", ""), slideenv, assistantId, rootPageId, pageId, bizPageId, currentSkill);
    }

    /**
     * 以给定的会话 id 开始会话。
     */
    public static Context create(String chatSessionId, SLIDEENV slideenv, long assistantId, String rootPageId, String pageId,
            String bizPageId, Skill currentSkill) {
        Context context = new Context();
        context.chatSessionId = chatSessionId;
        context.slideenv = slideenv;
        context.assistantId = assistantId;
        context.rootPageId = rootPageId;
        context.pageId = pageId;
        context.bizPageId = bizPageId;
        context.currentSkill = currentSkill;
        context.time = System.currentTimeMillis();
        // Reads the current user from the request context, so create must run inside a request
        // where RequestContext.get() returns a context.
        context.userId = RequestContext.get().getCurrUserId();
        // Both cache puts overwrite. A reused session id replaces its old context, and a root page
        // opened again now points to the newest session.
        FlowCacheData.putContext(context.chatSessionId, context);
        FlowCacheData.putRootPageId2ChatSessionId(rootPageId, new RootPageIdContext(context.chatSessionId, context.time));
        return context;
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public SLIDEENV getSlideenv() {
        return slideenv;
    }

    public void setSlideenv(SLIDEENV slideenv) {
        this.slideenv = slideenv;
    }

    public long getAssistantId() {
        return assistantId;
    }

    public void setAssistantId(long assistantId) {
        this.assistantId = assistantId;
    }

    public String getRootPageId() {
        return rootPageId;
    }

    public void setRootPageId(String rootPageId) {
        this.rootPageId = rootPageId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getBizPageId() {
        return bizPageId;
    }

    public void setBizPageId(String bizPageId) {
        this.bizPageId = bizPageId;
    }

    public Skill getCurrentSkill() {
        return currentSkill;
    }

    public void setCurrentSkill(Skill currentSkill) {
        this.currentSkill = currentSkill;
    }

    public long getFlowId() {
        return flowId;
    }

    public void setFlowId(long flowId) {
        this.flowId = flowId;
    }

    public String getRoundId() {
        return roundId;
    }

    public void setRoundId(String roundId) {
        this.roundId = roundId;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /**
     * 发起对话的请求的跟踪 id。
     */
    public String getChatTraceId() {
        return chatTraceId;
    }

    public void setChatTraceId(String chatTraceId) {
        this.chatTraceId = chatTraceId;
    }

    /**
     * 对话的跟踪 id：即发起对话的请求的跟踪 id（getChatTraceId）。
     */
    public String getTraceId() {
        // Same value as getChatTraceId; null until setChatTraceId is called, as HandlerFactory
        // does at the start of each chat message.
        return chatTraceId;
    }

    /**
     * 当前回答的任务 id（流式回答的各片段共用）。
     */
    public String getTaskId() {
        return taskId;
    }

    /**
     * 记下运行中的任务流及其任务 id，返回本会话。
     */
    public Context putTask(long flowId, String taskId) {
        // Sets flowId and taskId together so they stay paired; returning this allows chained
        // calls.
        this.flowId = flowId;
        this.taskId = taskId;
        return this;
    }

    /**
     * 使用技能前是否要检查许可：对话中使用技能总要检查。
     */
    public static boolean needCheckLicense(Context context) {
        // Ignores its argument and always returns true, even for a null context.
        return true;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public Assistant getAssistant() {
        return assistant;
    }

    public void setAssistant(Assistant assistant) {
        this.assistant = assistant;
    }

    public List<Skill> getSkillList() {
        return skillList;
    }

    public void setSkillList(List<Skill> skillList) {
        // Replaces the list reference; passing null makes getSkillList return null.
        this.skillList = skillList;
    }

    public long getReportGenAgentId() {
        return reportGenAgentId;
    }

    public void setReportGenAgentId(long reportGenAgentId) {
        this.reportGenAgentId = reportGenAgentId;
    }

    public boolean isEnableDeepSeek() {
        return enableDeepSeek;
    }

    public void setEnableDeepSeek(boolean enableDeepSeek) {
        this.enableDeepSeek = enableDeepSeek;
    }

    public boolean isEnableReportEdit() {
        return enableReportEdit;
    }

    public void setEnableReportEdit(boolean enableReportEdit) {
        this.enableReportEdit = enableReportEdit;
    }
}
