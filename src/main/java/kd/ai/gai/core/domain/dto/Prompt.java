/*
 * Gathers what is needed to run one stored prompt: the history depth, the model and its style, the
 * prompt text, knowledge bases and expected outputs. Values arrive through setters. The primitive
 * id and remembercount read 0 until set, while the object fields read null.
 */
package kd.ai.gai.core.domain.dto;

import java.util.Date;
import java.util.List;

import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;

/**
 * 提示词记录（gai_prompt）：id，带入对话历史的轮数，所用模型（服务编码、模型、风格及自定义风格），提示词文本，
 * 关联的知识库，输出参数，创建时间，以及加密时保存的密码摘要（encryptContent，列 "encrypt"）。
 */
public class Prompt {
    private long id;
    /**
     * An int, so it reads 0 if it is never set, and nothing here rejects negative values.
     */
    private int remembercount;
    private LLM llm;
    private String serviceNumber;
    private LlmStyle llmStyle;
    private String customStyle;
    private String prompt;
    private List<Long> repoIds;
    /**
     * The setter stores the list reference without copying it, so later changes to that list show
     * through the getter. Callers of getPromptOutVarList must handle both null and empty.
     */
    private List<PromptOutVar> promptOutVarList;
    private Date createTime;
    /**
     * Returned exactly as stored; this class neither computes nor checks the digest.
     */
    private String encryptContent;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getRemembercount() {
        return remembercount;
    }

    public void setRemembercount(int remembercount) {
        this.remembercount = remembercount;
    }

    public LLM getLlm() {
        return llm;
    }

    public void setLlm(LLM llm) {
        this.llm = llm;
    }

    public String getServiceNumber() {
        return serviceNumber;
    }

    public void setServiceNumber(String serviceNumber) {
        this.serviceNumber = serviceNumber;
    }

    public void setLlmStyle(LlmStyle llmStyle) {
        this.llmStyle = llmStyle;
    }

    public void setCustomStyle(String customStyle) {
        this.customStyle = customStyle;
    }

    public String getPrompt() {
        return prompt;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public void setRepoIds(List<Long> repoIds) {
        this.repoIds = repoIds;
    }

    public List<PromptOutVar> getPromptOutVarList() {
        return promptOutVarList;
    }

    public void setPromptOutVarList(List<PromptOutVar> promptOutVarList) {
        this.promptOutVarList = promptOutVarList;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getEncryptContent() {
        return encryptContent;
    }

    public void setEncryptContent(String encryptContent) {
        this.encryptContent = encryptContent;
    }
}
