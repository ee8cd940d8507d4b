/*
 * Holds the settings a chat control starts with. Callers pick whichever chained constructor
 * matches the values they already have, then fill in the rest through setters. Every setting
 * except ds is an object type, so anything not supplied stays null rather than false or empty. The
 * primitive ds starts out false.
 */
package kd.ai.gai.core.domain.dto;

import kd.ai.gai.core.enuz.SLIDEENV;

/**
 * 对话控件的初始化配置，以 JSON 交给前端。
 */
public class GaiInitConfig {
    private Boolean showIcon;
    private Boolean switchSide;
    /**
     * Has a getter but no setter, so it can only be set through the three-, five- or
     * seven-argument constructors; the no-argument and session-id constructors leave it null.
     */
    private SLIDEENV slideEnv;
    private String assistantId;
    private String chatSessionId;
    private Boolean userAgree;
    private Boolean defaultIframeInput;
    private String selectedProcessId;
    private String avatar;
    private String assistantName;
    private String introduce;
    private String openingSpeech;
    private String chatUser;
    /**
     * The only primitive flag. Unlike the Boolean fields it can never be null, and it reads false
     * until setDs(true) is called.
     */
    private boolean ds;

    public GaiInitConfig() {
    }

    /**
     * Sets only the session id; every other object field stays null and ds stays false.
     */
    public GaiInitConfig(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public GaiInitConfig(Boolean showIcon, Boolean switchSide, SLIDEENV slideEnv) {
        this.showIcon = showIcon;
        this.switchSide = switchSide;
        this.slideEnv = slideEnv;
    }

    /**
     * Hands the first three values to the three-argument constructor, so the parameter order
     * differs between them: here userAgree comes before slideEnv, and swapping two Boolean
     * arguments would still compile.
     */
    public GaiInitConfig(Boolean showIcon, Boolean switchSide, Boolean userAgree, SLIDEENV slideEnv, String chatSessionId) {
        this(showIcon, switchSide, slideEnv);
        this.userAgree = userAgree;
        this.chatSessionId = chatSessionId;
    }

    /**
     * Builds on the five-argument constructor and adds the assistant and selected process. Avatar,
     * assistant name, introduce, opening speech, chat user and the iframe flag are still left for
     * setters.
     */
    public GaiInitConfig(Boolean showIcon, Boolean switchSide, Boolean userAgree, SLIDEENV slideEnv, String chatSessionId,
            String assistantId, String selectedProcessId) {
        this(showIcon, switchSide, userAgree, slideEnv, chatSessionId);
        this.assistantId = assistantId;
        this.selectedProcessId = selectedProcessId;
    }

    public Boolean getDefaultIframeInput() {
        return defaultIframeInput;
    }

    public void setDefaultIframeInput(Boolean defaultIframeInput) {
        this.defaultIframeInput = defaultIframeInput;
    }

    public String getSelectedProcessId() {
        return selectedProcessId;
    }

    public void setSelectedProcessId(String selectedProcessId) {
        this.selectedProcessId = selectedProcessId;
    }

    public Boolean getShowIcon() {
        return showIcon;
    }

    public void setShowIcon(Boolean showIcon) {
        this.showIcon = showIcon;
    }

    public Boolean getSwitchSide() {
        return switchSide;
    }

    public void setSwitchSide(Boolean switchSide) {
        this.switchSide = switchSide;
    }

    public Boolean getUserAgree() {
        return userAgree;
    }

    public void setUserAgree(Boolean userAgree) {
        this.userAgree = userAgree;
    }

    public SLIDEENV getSlideEnv() {
        return slideEnv;
    }

    public String getAssistantId() {
        return assistantId;
    }

    public void setAssistantId(String assistantId) {
        this.assistantId = assistantId;
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getAssistantName() {
        return assistantName;
    }

    public void setAssistantName(String assistantName) {
        this.assistantName = assistantName;
    }

    public String getIntroduce() {
        return introduce;
    }

    public void setIntroduce(String introduce) {
        this.introduce = introduce;
    }

    public String getOpeningSpeech() {
        return openingSpeech;
    }

    public void setOpeningSpeech(String openingSpeech) {
        this.openingSpeech = openingSpeech;
    }

    public String getChatUser() {
        return chatUser;
    }

    public void setChatUser(String chatUser) {
        this.chatUser = chatUser;
    }

    public boolean isDs() {
        return ds;
    }

    public void setDs(boolean ds) {
        this.ds = ds;
    }
}
