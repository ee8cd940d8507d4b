/*
 * Lists the events the chat control sends to the server: session set-up, chat and streaming turns,
 * skill and process lists, trace views, forms, files, feedback, keep-alive, and confirm or cancel
 * replies. Each constant carries only its name, with no code or text.
 */
package kd.ai.gai.core.enuz;

/**
 * 对话控件发来的事件。
 */
public enum RequestActionType {
    initial, newChat, chat, confirmCard, openWorkFlow, getSkillList, getProcessList, getTempSkillList, stopStream,
    openTraceData, queryTraceLogs, initAgentPlayground,
    showBillForm, forward, preview, statusChanged, showAgreement, showTenantAgreement, showAboutCosmic, getAgentList,
    getChatInfoList, getChatItemList, renameChat, deleteChat, saveMsgFeedback, agentCancel, saveFile, showForm,
    showNotification, keepAlive, openAudio, newSimpleChat, simpleChat, generateWord, indicatorList, saveMessage,
    doAddAgent, doAddProcess, doSaveSkillList, skillManage, preSaveSkillList, deleteSkill, saveTempSkillList, doNotSaveSkillList,
    playgroundChat, getChatInfo, confirm, cancel, error
}
