/*
 * Sends front-end events of the flow designer to their handlers. An event name is turned into a
 * FlowRequestActionType, that type is looked up in a fixed table of handler class names, and the
 * handler instance is fetched by that class name. The table covers flow and node editing, chat,
 * debugging, code editing and condition nodes. It is filled once in the static initializer and
 * only read afterwards. Any new action type needs its own entry there, or the lookup fails at run
 * time.
 */
package kd.ai.gai.plugin.flow.services;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.enuz.FlowRequestActionType;
import kd.ai.gai.plugin.flow.event.BatchNodeEventHandler;
import kd.ai.gai.plugin.flow.event.DeleteNodeEventHandler;
import kd.ai.gai.plugin.flow.event.EditFlowEventHandler;
import kd.ai.gai.plugin.flow.event.EditNodeEventHandler;
import kd.ai.gai.plugin.flow.event.IEventHandler;
import kd.ai.gai.plugin.flow.event.InitEventHandler;
import kd.ai.gai.plugin.flow.event.LoadFlowTemplateEventHandler;
import kd.ai.gai.plugin.flow.event.NewNodeEventHandler;
import kd.ai.gai.plugin.flow.event.SaveFlowEventHandler;
import kd.ai.gai.plugin.flow.event.ShowToastEventHandler;
import kd.ai.gai.plugin.flow.event.chat.InitChatFlowEventHandler;
import kd.ai.gai.plugin.flow.event.chat.KeepAliveChatFlowEventHandler;
import kd.ai.gai.plugin.flow.event.chat.NewChatFlowEventHandler;
import kd.ai.gai.plugin.flow.event.chat.RefreshChatFlowEventHandler;
import kd.ai.gai.plugin.flow.event.chat.StartChatFlowEventHandler;
import kd.ai.gai.plugin.flow.event.chat.StopChatFlowEventHandler;
import kd.ai.gai.plugin.flow.event.chat.ext.ForwardChatFlowEventHandler;
import kd.ai.gai.plugin.flow.event.chat.ext.PreviewChatFlowEventHandler;
import kd.ai.gai.plugin.flow.event.chat.ext.SaveFileChatFlowEventHandler;
import kd.ai.gai.plugin.flow.event.chat.ext.ShowAgreementChatFlowEventHandler;
import kd.ai.gai.plugin.flow.event.chat.ext.ShowBillFormChatFlowEventHandler;
import kd.ai.gai.plugin.flow.event.chat.ext.ShowMsgChatFlowEventHandler;
import kd.ai.gai.plugin.flow.event.code.CloseCodeEditEventHandler;
import kd.ai.gai.plugin.flow.event.code.ExecuteCodeEditEventHandler;
import kd.ai.gai.plugin.flow.event.code.FillInputCodeEditEventHandler;
import kd.ai.gai.plugin.flow.event.code.GetDataCodeEditEventHandler;
import kd.ai.gai.plugin.flow.event.code.InitCodeEditEventHandler;
import kd.ai.gai.plugin.flow.event.code.ParseToOutputCodeEditEventHandler;
import kd.ai.gai.plugin.flow.event.code.SendGetDataCodeEditEventHandler;
import kd.ai.gai.plugin.flow.event.debug.AskUserEventHandler;
import kd.ai.gai.plugin.flow.event.debug.CheckFlowExecutionEventHandler;
import kd.ai.gai.plugin.flow.event.debug.GetFlowExecutionStatusEventHandler;
import kd.ai.gai.plugin.flow.event.debug.GetNodeDetailDataEventHandler;
import kd.ai.gai.plugin.flow.event.debug.LockFlowEditEventHandler;
import kd.ai.gai.plugin.flow.event.debug.LocklessFlowEditEventHandler;
import kd.ai.gai.plugin.flow.event.debug.QuitFlowDebugEventHandler;
import kd.ai.gai.plugin.flow.event.debug.StartFlowDebugEventHandler;
import kd.ai.gai.plugin.flow.event.debug.StopFlowDebugEventHandler;
import kd.ai.gai.plugin.flow.event.node.ConditionSaveEventHandler;
import kd.ai.gai.plugin.flow.event.node.ConditionSaveNoticeEventHandler;
import kd.ai.gai.plugin.flow.event.node.PreSaveNodeCheckEndEvenHandler;
import kd.ai.gai.plugin.flow.event.node.PreSaveNodeCheckEventHandler;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * The static lookup can be used without an instance, while invokeEvent is the instance entry point
 * that takes raw strings.
 */
public class FlowEventService extends AbstractService {
    /**
     * Maps each action type to the fully qualified name of its handler class rather than to an
     * instance, so this class creates no handler objects itself. Because class initialization
     * guarantees the static block's writes are visible, the HashMap can be read from any thread
     * afterwards, provided nothing writes to it.
     */
    private final static Map<FlowRequestActionType, String> eventHandlerMap;

    static {
        //------流程相关-------
        eventHandlerMap = new HashMap<>();
        //流程编辑
        eventHandlerMap.put(FlowRequestActionType.editFlow, EditFlowEventHandler.class.getName());
        //节点编辑
        eventHandlerMap.put(FlowRequestActionType.editNode, EditNodeEventHandler.class.getName());
        //新增节点
        eventHandlerMap.put(FlowRequestActionType.newNode, NewNodeEventHandler.class.getName());
        //删除节点
        eventHandlerMap.put(FlowRequestActionType.delNode, DeleteNodeEventHandler.class.getName());
        //初始化页面
        eventHandlerMap.put(FlowRequestActionType.init, InitEventHandler.class.getName());
        //保存流程
        eventHandlerMap.put(FlowRequestActionType.saveFlow, SaveFlowEventHandler.class.getName());
        //加载流程模板
        eventHandlerMap.put(FlowRequestActionType.loadFlowTemplate, LoadFlowTemplateEventHandler.class.getName());
        //节点保存前检查
        eventHandlerMap.put(FlowRequestActionType.preSaveNodeCheck, PreSaveNodeCheckEventHandler.class.getName());
        //节点保存前检查结束
        eventHandlerMap.put(FlowRequestActionType.preSaveNodeCheckEnd, PreSaveNodeCheckEndEvenHandler.class.getName());
        //批量节点操作
        eventHandlerMap.put(FlowRequestActionType.batchNode, BatchNodeEventHandler.class.getName());
        //流程Toast事件
        eventHandlerMap.put(FlowRequestActionType.showToast, ShowToastEventHandler.class.getName());
        //------聊天相关-------
        //流程聊天初始化
        eventHandlerMap.put(FlowRequestActionType.initial, InitChatFlowEventHandler.class.getName());
        //刷新流程聊天
        eventHandlerMap.put(FlowRequestActionType.refreshChat, RefreshChatFlowEventHandler.class.getName());
        //流程聊天新建对话
        eventHandlerMap.put(FlowRequestActionType.newChat, NewChatFlowEventHandler.class.getName());
        //流程聊天对话
        eventHandlerMap.put(FlowRequestActionType.chat, StartChatFlowEventHandler.class.getName());
        //流程聊天流传输停止
        eventHandlerMap.put(FlowRequestActionType.stopStream, StopChatFlowEventHandler.class.getName());
        //流程聊天流传输保持链接
        eventHandlerMap.put(FlowRequestActionType.keepAlive, KeepAliveChatFlowEventHandler.class.getName());
        //流程聊天文件预览
        eventHandlerMap.put(FlowRequestActionType.preview, PreviewChatFlowEventHandler.class.getName());
        //流程聊天展示单据
        eventHandlerMap.put(FlowRequestActionType.showBillForm, ShowBillFormChatFlowEventHandler.class.getName());
        //流程聊天消息转发
        eventHandlerMap.put(FlowRequestActionType.forward, ForwardChatFlowEventHandler.class.getName());
        //流程聊天文件保存
        eventHandlerMap.put(FlowRequestActionType.saveFile, SaveFileChatFlowEventHandler.class.getName());
        //流程聊天消息显示
        eventHandlerMap.put(FlowRequestActionType.showNotification, ShowMsgChatFlowEventHandler.class.getName());
        //流程聊天展示协议
        eventHandlerMap.put(FlowRequestActionType.showAgreement, ShowAgreementChatFlowEventHandler.class.getName());
        //------调试相关-------
        //启动流程调试
        eventHandlerMap.put(FlowRequestActionType.startFlowDebug, StartFlowDebugEventHandler.class.getName());
        //停止流程调试
        eventHandlerMap.put(FlowRequestActionType.stopFlowDebug, StopFlowDebugEventHandler.class.getName());
        //退出流程调试
        eventHandlerMap.put(FlowRequestActionType.quitFlowDebug, QuitFlowDebugEventHandler.class.getName());
        //查询调试中流程当前状态
        eventHandlerMap.put(FlowRequestActionType.queryDebugConciseInfo, GetFlowExecutionStatusEventHandler.class.getName());
        //查询调试中流程执行详细信息
        eventHandlerMap.put(FlowRequestActionType.queryDebugCompleteInfo, GetNodeDetailDataEventHandler.class.getName());
        //调试中流程CheckExecution
        eventHandlerMap.put(FlowRequestActionType.checkFlowExecution, CheckFlowExecutionEventHandler.class.getName());
        //调试中流程锁定流程编辑
        eventHandlerMap.put(FlowRequestActionType.lockFlowEdit, LockFlowEditEventHandler.class.getName());
        //调试中流程解锁流程编辑
        eventHandlerMap.put(FlowRequestActionType.unlockFlowEdit, LocklessFlowEditEventHandler.class.getName());
        //确认卡片
        eventHandlerMap.put(FlowRequestActionType.confirmCard, AskUserEventHandler.class.getName());
        //------代码编辑相关-------
        //代码编辑初始化
        eventHandlerMap.put(FlowRequestActionType.codeEditInit, InitCodeEditEventHandler.class.getName());
        //代码编辑关闭
        eventHandlerMap.put(FlowRequestActionType.codeEditClose, CloseCodeEditEventHandler.class.getName());
        //代码编辑执行代码
        eventHandlerMap.put(FlowRequestActionType.codeEditExecute, ExecuteCodeEditEventHandler.class.getName());
        //代码编辑填充输入
        eventHandlerMap.put(FlowRequestActionType.codeEditFillInput, FillInputCodeEditEventHandler.class.getName());
        //代码编辑输出解析
        eventHandlerMap.put(FlowRequestActionType.codeEditParseToOutput, ParseToOutputCodeEditEventHandler.class.getName());
        //代码编辑发送获取参数
        eventHandlerMap.put(FlowRequestActionType.codeEditSendGetData, SendGetDataCodeEditEventHandler.class.getName());
        //代码编辑获取参数
        eventHandlerMap.put(FlowRequestActionType.codeEditGetData, GetDataCodeEditEventHandler.class.getName());
        //条件节点保存提醒
        eventHandlerMap.put(FlowRequestActionType.conditionSaveNotice, ConditionSaveNoticeEventHandler.class.getName());
        //条件节点保存事件
        eventHandlerMap.put(FlowRequestActionType.conditionSave, ConditionSaveEventHandler.class.getName());
    }

    /**
     * eventName must match an enum constant exactly, including case. eventArgs is handed on
     * unchanged and left for the handler to interpret.
     */
    @SuppressWarnings("unused")
    public void invokeEvent(String eventName, String eventArgs) {
        // Enum.valueOf throws IllegalArgumentException for a name with no matching constant, and
        // NullPointerException for null. Either way, no handler is looked up.
        FlowRequestActionType requestActionType = FlowRequestActionType.valueOf(eventName);
        // A known enum constant with no table entry fails inside getEventHandler with a business
        // exception, not here.
        IEventHandler eventHandler = getEventHandler(requestActionType);
        // Runs on the calling thread. Whatever the handler throws reaches the caller of
        // invokeEvent.
        eventHandler.handleEvent(eventArgs);
    }

    /**
     * Resolves the handler for one action type. It fails with KDBizException when the type has no
     * table entry.
     */
    public static IEventHandler getEventHandler(FlowRequestActionType requestActionType) {
        // HashMap.get accepts null and returns null for a key that is not present. A null type
        // therefore also takes the not-found branch, where its toString call throws
        // NullPointerException.
        String className = eventHandlerMap.get(requestActionType);
        if (className == null) {
            // The localized message template has one %s placeholder, which is filled with the enum
            // constant's name so the failing action type can be identified.
            throw new KDBizException(String.format(ResManager.loadKDString("任务编排前端事件[%s]对应的事件处理器实现未找到", "FlowEventService_15173745", "ai-gai-plugin"), requestActionType.toString()));
        }
        // The handler is fetched from TypesContainer with the class name as its key and then cast.
        // A class name in the table that does not implement IEventHandler would fail at this cast
        // with ClassCastException.
        return (IEventHandler) TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
