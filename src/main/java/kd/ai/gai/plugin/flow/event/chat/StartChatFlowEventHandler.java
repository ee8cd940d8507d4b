/*
 * Runs the debug workflow for one user turn. It builds a ChatMessage from the input text and the
 * start-node parameters, tagged with the DEBUG profile, and runs the handler on a shared pool
 * bound to a round context. It sends the round id to the client without waiting for the run, then
 * locks flow editing. If a pending "_ASK_USER" entry exists for the session, in the cache or in
 * the persistent store, the current round context is reused or restored so that the run continues.
 * Otherwise a new round is created.
 */
package kd.ai.gai.plugin.flow.event.chat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.message.ChatMessage;
import kd.ai.gai.core.enuz.FlowRequestActionType;
import kd.ai.gai.core.flow.store.FlowPersistStore;
import kd.ai.gai.core.flow.var.round.RoundContext;
import kd.ai.gai.flow.flow.core.Profile;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

import org.apache.commons.lang3.StringUtils;

public class StartChatFlowEventHandler extends AbstractChatFlowEventHandler {

    /**
     * One pool shared by all instances; every run is submitted here rather than run on the request
     * thread.
     */
    private static ThreadPool threadPool = ThreadPools.newCachedThreadPool("gpt_workflow", 100, 500);

    @Override
    public void handleEvent(String eventArgs) {
        JSONObject requestData = JSON.parseObject(eventArgs);
        String chatSessionId = this.getChatSessionId();
        Flow flow = this.getModelService().getFlow();
        long flowId = flow.getId();

        // A missing input field gives an empty user input.
        String input = (String) requestData.getOrDefault("input", "");

        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setSkillId(flowId);
        chatMessage.setSkillType(Skill.Type.PROCESS);
        chatMessage.setUserInput(input);
        chatMessage.setChatSessionId(chatSessionId);
        // 工作流输入参数
        Map<String, String> inputParamMap = createInputParamMap(flow, requestData);
        // 添加标记，当前为调试运行
        inputParamMap.put("_Profile", Profile.DEBUG.name());
        chatMessage.setInParaMap(inputParamMap);

        // The entry key is the session id followed by "_ASK_USER", looked up in that session's
        // cache.
        String askUserCallbackMsgStr = FlowCacheData.getCache(chatSessionId, chatSessionId + "_ASK_USER");
        // 缓存中没取到，则从持久化存储中取一下
        if (StringUtils.isBlank(askUserCallbackMsgStr)) {
            // 获取之前保存的变量
            askUserCallbackMsgStr = FlowPersistStore.get(chatSessionId, chatSessionId + "_ASK_USER");
        }
        if (StringUtils.isNotEmpty(askUserCallbackMsgStr)) {
            // try-with-resources closes the round context on the request thread after the task is
            // submitted and the notice is sent; the task keeps its own reference.
            try (RoundContext roundContext = RoundContext.getOrRestoreFromCurrentThread(chatSessionId)) {
                // 存在待回复的提问，沿用或恢复当前轮次上下文继续执行
                threadPool.execute(() -> {
                    // Binds the captured round context on the pool thread, because the handler
                    // runs there and not on the request thread.
                    RoundContext.setCurrentThreadLocal(roundContext);
                    HandlerFactory.runHandler(FlowCacheData.getContext(chatSessionId), chatMessage);
                });
                // Sends the round id as soon as the task is queued, before the flow finishes.
                sendNotice(true, roundContext.getRoundId(), true, null);
            }
        } else {
            try (RoundContext roundContext = RoundContext.createForCurrentThread(chatSessionId)) {
                // 在线程池中异步执行Flow
                threadPool.execute(() -> {
                    RoundContext.setCurrentThreadLocal(roundContext);
                    HandlerFactory.runHandler(FlowCacheData.getContext(chatSessionId), chatMessage);
                });
                sendNotice(true, roundContext.getRoundId(), true, null);
            }
        }

        // 流程正在执行，锁定工作流编辑
        this.getFlowEventService().invokeEvent(FlowRequestActionType.lockFlowEdit.name(), "");
    }

    private static Map<String, String> createInputParamMap(Flow flow, JSONObject requestData) {
        // The capacity is sized by the number of start-node inputs; entries come only from the
        // request.
        Map<String, String> inParaMap = new HashMap<>(flow.getStart().getParamByGroup(flow.getStart().getInputParamGroup()).size());
        Object workflowParams = requestData.get("workflowInputParams");
        if (workflowParams instanceof JSONArray) {
            JSONArray workflowParamsArray = (JSONArray) workflowParams;
            for (Object workflowParam : workflowParamsArray) {
                // Entries that are not objects are skipped. Objects and arrays in data become JSON
                // text and other values use toString, so {"key":"n","data":3} maps n to "3".
                if (workflowParam instanceof JSONObject) {
                    String key = (String) ((JSONObject) workflowParam).get("key");
                    Object dataObj = ((JSONObject) workflowParam).get("data");
                    // 获取key下对应data的值
                    String data = dataObj.toString();
                    if (dataObj instanceof JSONObject || dataObj instanceof JSONArray) {
                        data = JSON.toJSONString(dataObj);
                    }
                    inParaMap.put(key, data);
                }
            }
        }
        return inParaMap;
    }

}
