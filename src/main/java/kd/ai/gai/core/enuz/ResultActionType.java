/*
 * Lists the actions the server sends back to the chat control, such as streamed answer chunks,
 * thinking text, questions to the user, error messages, list results and config changes. Constants
 * carry only their names.
 */
package kd.ai.gai.core.enuz;

/**
 * 发给对话控件的动作。
 */
public enum ResultActionType {
    initial,
    initAgentPlayground,
    agentEdit,
    queryTraceLogs,
    getChatItemList,
    newChat,
    refreshFLowConfig,
    streamChat,
    streamThinkChat,
    streamDown,
    chatBottom,
    askUser,
    errMsg,
    waitingDone,
    generateWord,
    deleteChat,
    renameChat,
    getAgentList,
    getChatInfoList,
    saveMsgFeedback,
    processList,
    indicatorList,
    simpleChatInitial,
    saveFileResult,
    preSaveSkillList,
    injectInfo,
    getChatInfo,
    changeConfig,
    openAudio,
    forward
}
