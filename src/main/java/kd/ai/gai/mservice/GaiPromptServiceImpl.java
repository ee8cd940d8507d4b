/*
 * Runs a stored prompt against user input through HandlerFactory, either blocking or on a
 * background thread. The sync paths build an LLMMessage and return the handler's data as the
 * answer map. The async paths wrap a sync path, return a task id at once, and later send the
 * answer, tagged with that id, to a service the caller names. The session variants first record
 * the input as a user message of that session and then run with a context that carries only the
 * session id.
 */
package kd.ai.gai.mservice;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.message.LLMMessage;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.service.PromptService;
import kd.ai.gai.core.service.agent.MessageService;
import kd.ai.gai.core.trace.util.ThreadUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 提示词服务（GaiPromptService）：用保存的提示词（变量换成给定的值）回答输入，回答是 {taskId, message, finish, costToken}；
 * 后台调用（回答交给调用方的回调服务）；以及改用另一个模型服务。
 */
public class GaiPromptServiceImpl {
    public Map<String, Object> syncCall(Long promptId, String input, Map<String, String> variableMap) {
        // A null context means the handler runs outside any chat session.
        return call(null, promptId, input, variableMap);
    }

    /**
     * 同 syncCall，在会话中：提问记入会话的历史消息，提问之前带上会话最近的对话（提示词记住的轮数），回答也记入历史。
     */
    public Map<String, Object> syncCallUseHistoryMsg(String chatSessionId, Long promptId, String input, Map<String, String> variableMap) {
        // The input is stored before the model is called, so it stays in the session even if the
        // call fails.
        MessageService.insertMessage(chatSessionId, input, "", null, null, ChatMessageTypeEnum.USER, EnableEnum.NO);
        Context context = new Context();
        context.setChatSessionId(chatSessionId);
        return call(context, promptId, input, variableMap);
    }

    private Map<String, Object> call(Context context, Long promptId, String input, Map<String, String> variableMap) {
        Prompt prompt = PromptService.getById(promptId);
        // An unknown id stops the call with a localized business error before any model work
        // starts.
        if (prompt == null) {
            throw new KDBizException(ResManager.loadKDString("提示词不存在。", "GaiPromptServiceImpl_0", "ai-gai-mservice"));
        }
        LLMMessage message = new LLMMessage();
        message.setPrompt(prompt);
        message.setUserInput(input);
        message.setParamMap(variableMap);
        // The handler's data is cast without a check; callBack relies on it being a mutable map,
        // because it adds taskId.
        return (Map<String, Object>) HandlerFactory.runHandler(context, message).getData();
    }

    /**
     * 后台运行 syncCall，回答交给 callBackInfo 指定的服务（cloudId、appId 的 serviceName.methodName，参数是回答）；
     * 立即返回 {taskId}，回答带同一 taskId。回答一次交回（finish 为 true），stream 也是如此。
     */
    public Map<String, Object> asyncCall(Map<String, String> callBackInfo, boolean stream, Long promptId, String input, Map<String, String> variableMap) {
        return callBack(callBackInfo, () -> syncCall(promptId, input, variableMap));
    }

    /**
     * 同 asyncCall，提问与回答记入会话的历史消息。
     */
    public Map<String, Object> asyncCallUseHistoryMsg(Map<String, String> callBackInfo, String chatSessionId, boolean stream, Long promptId,
                                                      String input, Map<String, String> variableMap) {
        return callBack(callBackInfo, () -> syncCallUseHistoryMsg(chatSessionId, promptId, input, variableMap));
    }

    private Map<String, Object> callBack(Map<String, String> callBackInfo, Supplier<Map<String, Object>> call) {
        // A random UUID without dashes, 32 hex characters, ties the immediate reply to the later
        // callback.
        String taskId = UUID.randomUUID().toString().replace("-", "");
        ThreadUtils.execute(() -> {
            // This runs on another thread; if the call throws, invokeBizService is never reached.
            Map<String, Object> answer = call.get();
            answer.put("taskId", taskId);
            // callBackInfo must provide cloudId, appId, serviceName and methodName, and the answer
            // map is the only argument.
            DispatchServiceHelper.invokeBizService(callBackInfo.get("cloudId"), callBackInfo.get("appId"), callBackInfo.get("serviceName"),
                    callBackInfo.get("methodName"), answer);
        });
        Map<String, Object> result = new HashMap<>();
        result.put("taskId", taskId);
        return result;
    }

    /**
     * 提示词（bizParams 的 promptId）改用模型服务 llmNumber；requiredParams 的 requestId 随结果返回。
     */
    public Map<String, Object> updatePrompt(String requiredParams, String bizParams) {
        JSONObject biz = JSONObject.parseObject(bizParams);
        DynamicObject prompt = BusinessDataServiceHelper.loadSingle(biz.getLong("promptId"), "gai_prompt");
        Map<String, Object> result = new HashMap<>();
        // requestId is echoed whether or not the prompt exists, so the caller can match a failed
        // reply as well.
        result.put("requestId", JSONObject.parseObject(requiredParams).getString("requestId"));
        result.put("success", prompt != null);
        if (prompt != null) {
            // The model service number is stored as given, without checking that it exists.
            prompt.set("language_model", biz.getString("llmNumber"));
            SaveServiceHelper.save(new DynamicObject[]{prompt});
        }
        return result;
    }
}
