/*
 * Holds the settings of a large-model node: which model, how the prompt is chosen and its content,
 * the older input and repository mappers, the chat-history config, a model-parameter string and
 * several display and streaming flags. It only stores values; nothing here builds prompts or calls
 * a model.
 */
package kd.ai.gai.core.engine.flow;

/**
 * 大模型节点：模型编码，提示词方式（PromptTemplateType 的 code）及模板内容或自定义提示词 id，
 * 旧版的用户输入和动态知识库映射，对话历史配置。
 */
public class LLMAction extends Action {
    private String llm;
    /**
     * A long id that stays 0 until set.
     */
    private long llmPromptId;
    /**
     * Stored as an int code, not an enum, and never checked against known codes here.
     */
    private int promptType;
    /**
     * Starts as an empty content object, so the getter is non-null unless setPromptTemplateContent
     * is given null.
     */
    private PromptTemplateContent promptTemplateContent = new PromptTemplateContent();
    private VarMapper userInputMapper;
    private VarMapper repoMapper;
    private LLMUserChatHistoryConfig llmUserChatHistory;
    /**
     * Kept as an unparsed string; no format is enforced here.
     */
    private String modelParams;
    /**
     * An int setting, 0 by default; the class assigns no meaning to its values.
     */
    private int multiModelImageServer;
    private boolean enableMultiModel;
    private boolean mergeLastMessageCard;
    private boolean showMessage;
    private boolean stream;

    public String getLlm() {
        return llm;
    }

    public void setLlm(String llm) {
        this.llm = llm;
    }

    public long getLlmPromptId() {
        return llmPromptId;
    }

    public void setLlmPromptId(long llmPromptId) {
        this.llmPromptId = llmPromptId;
    }

    public int getPromptType() {
        return promptType;
    }

    public void setPromptType(int promptType) {
        this.promptType = promptType;
    }

    public PromptTemplateContent getPromptTemplateContent() {
        return promptTemplateContent;
    }

    public void setPromptTemplateContent(PromptTemplateContent promptTemplateContent) {
        this.promptTemplateContent = promptTemplateContent;
    }

    public VarMapper getUserInputMapper() {
        return userInputMapper;
    }

    public void setUserInputMapper(VarMapper userInputMapper) {
        this.userInputMapper = userInputMapper;
    }

    public VarMapper getRepoMapper() {
        return repoMapper;
    }

    public void setRepoMapper(VarMapper repoMapper) {
        this.repoMapper = repoMapper;
    }

    /**
     * The accessor spells LLMUserChatHistory in capitals while the field is llmUserChatHistory,
     * matching the accessors in BillNLQueryAction.
     */
    public LLMUserChatHistoryConfig getLLMUserChatHistory() {
        return llmUserChatHistory;
    }

    public void setLLMUserChatHistory(LLMUserChatHistoryConfig llmUserChatHistory) {
        this.llmUserChatHistory = llmUserChatHistory;
    }

    public String getModelParams() {
        return modelParams;
    }

    public void setModelParams(String modelParams) {
        this.modelParams = modelParams;
    }

    public int getMultiModelImageServer() {
        return multiModelImageServer;
    }

    public void setMultiModelImageServer(int multiModelImageServer) {
        this.multiModelImageServer = multiModelImageServer;
    }

    public boolean isEnableMultiModel() {
        return enableMultiModel;
    }

    public void setEnableMultiModel(boolean enableMultiModel) {
        this.enableMultiModel = enableMultiModel;
    }

    public boolean isMergeLastMessageCard() {
        return mergeLastMessageCard;
    }

    public void setMergeLastMessageCard(boolean mergeLastMessageCard) {
        this.mergeLastMessageCard = mergeLastMessageCard;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }
}
