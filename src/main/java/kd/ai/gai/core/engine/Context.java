package kd.ai.gai.core.engine;

import java.util.UUID;

import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.enuz.SLIDEENV;

/**
 * 一个对话会话的上下文：会话 id，所在环境，助手 id，根页面、对话页面和业务页面的 id，当前技能，
 * 正在运行的任务流 id（没有时为 0），当前轮次 id，最近活动时间，发起对话的请求的跟踪 id。
 */
public class Context {
    private String chatSessionId;
    private SLIDEENV slideenv;
    private long assistantId;
    private String rootPageId;
    private String pageId;
    private String bizPageId;
    private Skill currentSkill;
    private long flowId;
    private String roundId;
    private long time;
    private String chatTraceId;

    /**
     * 开始一个新会话并缓存它，同时记下根页面与该会话的对应关系。
     */
    public static Context create(SLIDEENV slideenv, long assistantId, String rootPageId, String pageId, String bizPageId,
            Skill currentSkill) {
        Context context = new Context();
        context.chatSessionId = UUID.randomUUID().toString().replace("-", "");
        context.slideenv = slideenv;
        context.assistantId = assistantId;
        context.rootPageId = rootPageId;
        context.pageId = pageId;
        context.bizPageId = bizPageId;
        context.currentSkill = currentSkill;
        context.time = System.currentTimeMillis();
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
}
