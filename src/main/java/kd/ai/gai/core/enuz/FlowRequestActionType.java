/*
 * Event names sent by the flow designer front end, grouped by flow editing, chat, debugging and
 * code editing. The constant names are the event names, so renaming or recasing one changes which
 * event it answers.
 */
package kd.ai.gai.core.enuz;

/**
 * 任务流设计器前端发来的事件名。
 */
public enum FlowRequestActionType {
    // 流程
    editFlow, editNode, newNode, delNode, init, saveFlow, loadFlowTemplate, preSaveNodeCheck, preSaveNodeCheckEnd,
    batchNode, showToast, conditionSaveNotice, conditionSave,
    // 聊天
    initial, refreshChat, newChat, chat, stopStream, keepAlive, preview, showBillForm, forward, saveFile,
    showNotification, showAgreement,
    // 调试
    startFlowDebug, stopFlowDebug, quitFlowDebug, queryDebugConciseInfo, queryDebugCompleteInfo, checkFlowExecution,
    lockFlowEdit, unlockFlowEdit, confirmCard,
    // 代码编辑
    codeEditInit, codeEditClose, codeEditExecute, codeEditFillInput, codeEditParseToOutput, codeEditSendGetData,
    codeEditGetData
}
