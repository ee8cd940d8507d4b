/*
 * Builds the maps sent to the chat control. Each map holds a time stamp and an actionList with
 * exactly one action made of a type and a data payload. Every public builder goes through build.
 * Builders tied to a session go through buildResult instead, which also adds the chatSessionId
 * taken from the Context. The type string is normally a ResultActionType name, but buildUserAgree
 * uses the literal userAgree.
 */
package kd.ai.gai.core.domain.vo;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.aicreator.dto.IndicatorResult;
import kd.ai.gai.core.domain.dto.GaiHistoryInitConfig;
import kd.ai.gai.core.domain.dto.GaiInitConfig;
import kd.ai.gai.core.enuz.ResultActionType;
import kd.ai.gai.core.engine.Context;
import kd.bos.exception.ErrorCode;

/**
 * 发给对话控件的数据：{time, actionList:[{type, data}]}。
 */
public class ResultVoHelper {
    /**
     * 用户是否同意隐私政策的结果。
     */
    public static Map<String, Object> buildUserAgree(GaiInitConfig config) {
        return build("userAgree", config);
    }

    /**
     * 对话历史控件的初始化。
     */
    public static Map<String, Object> buildInitial(GaiHistoryInitConfig config) {
        return build(ResultActionType.initial.name(), config);
    }

    /**
     * 对控件请求的回复。
     */
    public static Map<String, Object> buildCustomCtrlResult(ResultActionType actionType, Object data) {
        return build(actionType.name(), data);
    }

    /**
     * The action map keeps type before data because it is a LinkedHashMap; the outer map is a
     * HashMap, so its key order is not fixed. The list from Collections.singletonList cannot be
     * changed, so callers can add top-level keys but not more actions. For example,
     * build("initial", cfg) gives {time: current millis, actionList: [{type: initial, data:
     * cfg}]}.
     */
    private static Map<String, Object> build(String type, Object data) {
        Map<String, Object> action = new LinkedHashMap<>();
        action.put("type", type);
        action.put("data", data);
        Map<String, Object> result = new HashMap<>();
        result.put("time", System.currentTimeMillis());
        result.put("actionList", Collections.singletonList(action));
        return result;
    }

    /**
     * 一个动作的结果：{time, chatSessionId, actionList:[{type, data}]}。
     */
    public static Map<String, Object> buildResult(String type, Object data, Context context) {
        Map<String, Object> result = build(type, data);
        // A null context still adds the key, with a null value, so chatSessionId is always present
        // at the top level.
        result.put("chatSessionId", context == null ? null : context.getChatSessionId());
        return result;
    }

    /**
     * 错误消息的结果：动作 errMsg，数据 {code, msg, chatSessionId}。
     */
    public static Map<String, Object> buildErrMsg(String code, String msg, String chatSessionId, Context context) {
        // Keeps code, msg and chatSessionId in that order; the chatSessionId argument goes into
        // the data and is separate from the top-level one taken from context.
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("code", code);
        data.put("msg", msg);
        data.put("chatSessionId", chatSessionId);
        return buildResult(ResultActionType.errMsg.name(), data, context);
    }

    /**
     * Unpacks the ErrorCode into its code and message, then delegates.
     */
    public static Map<String, Object> buildErrMsg(ErrorCode errorCode, String chatSessionId, Context context) {
        return buildErrMsg(errorCode.getCode(), errorCode.getMessage(), chatSessionId, context);
    }

    /**
     * 对话控件的初始化。
     */
    public static Map<String, Object> buildInitial(GaiInitConfig config) {
        return build(ResultActionType.initial.name(), config);
    }

    /**
     * 可选的技能列表。
     */
    public static Map<String, Object> buildProcessList(java.util.List<Skill> skills) {
        return build(ResultActionType.processList.name(), skills);
    }

    /**
     * 报告中引用的指标的结果。
     */
    public static Map<String, Object> buildIndicatorList(Context context, java.util.List<IndicatorResult> indicators) {
        return buildResult(ResultActionType.indicatorList.name(), indicators, context);
    }

    /**
     * 简单对话的初始化。
     */
    public static Map<String, Object> buildSimpleChatInitial(JSONObject data) {
        return build(ResultActionType.simpleChatInitial.name(), data);
    }

    /**
     * 提示词的输入变量（变量 -> 名称），调试控件按它显示变量的输入框。
     */
    public static Map<String, Object> buildInjectInfo(Map<String, String> varMap) {
        return build(ResultActionType.injectInfo.name(), varMap);
    }

    /**
     * 调试控件要的提示词配置：模型服务、风格、自定义风格、提示词文本，以及配置是否完整。
     */
    public static Map<String, Object> buildGetChatInfo(String llm, String llmStyle, String customStyle, String prompt, boolean configSus) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("llm", llm);
        data.put("llmStyle", llmStyle);
        data.put("llmCustomStyle", customStyle);
        data.put("promptTemplate", prompt);
        data.put("configSus", configSus);
        return build(ResultActionType.getChatInfo.name(), data);
    }

    /**
     * 本轮回答结束（等待状态解除）。
     */
    public static Map<String, Object> buildWaitingDone(String chatSessionId, Context context) {
        // The data payload is the session id string itself, not a map.
        return buildResult(ResultActionType.waitingDone.name(), chatSessionId, context);
    }

    /**
     * 以回答形式给出的错误消息（处理已结束，不再等待）：同 buildErrMsg，数据中 fake 为真。
     */
    public static Map<String, Object> buildFakeErrMsg(String code, String msg, String chatSessionId) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("code", code);
        data.put("msg", msg);
        data.put("chatSessionId", chatSessionId);
        data.put("fake", true);
        // Passes a null context, so the top-level chatSessionId is null and only the copy inside
        // data carries the session.
        return buildResult(ResultActionType.errMsg.name(), data, null);
    }

    /**
     * 保存助手前请技能控件交回它的技能列表（前端以 doSaveSkillList 回答）。
     */
    public static Map<String, Object> buildPreSaveSkillList() {
        // The payload is null; the request carries only its action type.
        return build(ResultActionType.preSaveSkillList.name(), null);
    }
}
