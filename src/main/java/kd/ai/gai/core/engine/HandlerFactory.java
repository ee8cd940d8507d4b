/*
 * Routes chat messages to handlers through overloads on the message class. A ChatMessage goes to
 * the flow engine or the agent service according to its skill type, and an LLMMessage calls the
 * model directly. A StopStreamMessage cancels the current output, and callback resumes a flow that
 * is waiting on a forwarded action. Each handler returns a Result made of an ErrorCode and data.
 */
package kd.ai.gai.core.engine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import com.alibaba.fastjson.JSON;

import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.domain.dto.PromptOutVar;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.engine.handler.Decrypt;
import kd.ai.gai.core.engine.message.ChatMessage;
import kd.ai.gai.core.engine.message.ForwardMessage;
import kd.ai.gai.core.engine.message.LLMMessage;
import kd.ai.gai.core.engine.message.StopStreamMessage;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.flow.runtime.FlowEngine;
import kd.ai.gai.core.service.agent.ChatService;
import kd.ai.gai.core.service.agent.MessageService;
import kd.ai.gai.core.util.StrUtils;
import kd.ai.mindstack.MindStack;
import kd.ai.mindstack.data.message.AIMessage;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 对话消息的处理入口：按所选技能的类型交给对应的处理；任务流由 FlowEngine 运行。
 */
public class HandlerFactory {
    /**
     * 一轮对话：跟踪 id 是这次请求的跟踪 id，用户输入记为会话的消息，再按技能类型运行。
     */
    public static Result runHandler(Context context, ChatMessage message) {
        // With a null context the user input is not saved and no trace id is set, but routing
        // still runs.
        if (context != null) {
            context.setChatTraceId(RequestContext.get().getTraceId());
            ChatService.saveChatMessage(context, message.getUserInput(), ChatMessageTypeEnum.USER);
        }
        if (message.getSkillType() == Skill.Type.PROCESS) {
            return FlowEngine.run(context, message);
        }
        if (message.getSkillType() == Skill.Type.AGENT) {
            return kd.ai.gai.core.service.agent.AgentService.run(context, message);
        }
        // Reached when the skill type is null or is neither PROCESS nor AGENT; the type fills the
        // %s in the message.
        return new Result(Errors.internalError(ResManager.loadKDString("不支持的技能类型：%s", "HandlerFactory_0", "ai-gai-core",
                message.getSkillType())), null);
    }

    /**
     * 直接调用大模型：提示词（加密保存的先解密）中的 {{变量}} 换成变量的值作为系统提示，用户输入作为提问，有会话时
     * 提问之前是会话最近的（提示词记住的轮数）对话，回答记为会话的助手消息；回答
     * {taskId, message, finish, costToken（提问与回答的 token 数）} 送到消息的去处，要求解析输出时另有 output（输出参数 -> 值，按 JSON 解析的参数取解析后的对象）。
     */
    public static Result runHandler(Context context, LLMMessage message) {
        Prompt prompt = message.getPrompt();
        // Decrypts only when the stored row is marked encrypted and its prompt_tag equals the text
        // in hand; text that differs from prompt_tag is used as it is.
        if (isStoredCiphertext(prompt)) {
            Decrypt.decrypt(prompt);
        }
        String system = prompt.getPrompt() == null ? "" : prompt.getPrompt();
        if (message.getParamMap() != null) {
            for (Map.Entry<String, String> param : message.getParamMap().entrySet()) {
                // Each {{name}} is replaced everywhere it occurs, and a null value becomes empty;
                // placeholders with no matching entry stay in the text. For example, "Hi {{user}}"
                // with user=Ann gives "Hi Ann".
                system = system.replace("{{" + param.getKey() + "}}", param.getValue() == null ? "" : param.getValue());
            }
        }
        String chatSessionId = context == null ? null : context.getChatSessionId();
        // Without a session the model gets no history; with one, MessageService.history supplies
        // the earlier messages, limited by the prompt's remembercount.
        AIMessage reply = MindStack.llmBuilder().model(prompt.getServiceNumber()).system(system)
                .memory(chatSessionId == null ? new ArrayList<>() : MessageService.history(chatSessionId, prompt.getRemembercount()))
                .build().generate(message.getUserInput());
        if (chatSessionId != null) {
            MessageService.insertMessage(chatSessionId, reply.getText(), "", null, null, ChatMessageTypeEnum.ASSISTANT, EnableEnum.NO);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("taskId", UUID.randomUUID().toString().replace("-", ""));
        data.put("message", reply.getText());
        data.put("finish", true);
        // For example, 120 prompt tokens and 30 completion tokens give a costToken of 150.
        data.put("costToken", reply.getPromptTokens() + reply.getCompletionTokens());
        if (message.getCallbackMessage() != null && message.getCallbackMessage().isParseOutput() && prompt.getPromptOutVarList() != null) {
            Map<String, Object> output = new LinkedHashMap<>();
            for (PromptOutVar var : prompt.getPromptOutVarList()) {
                // Every output variable gets the whole reply: parsed as a JSON object when the
                // variable asks for that and the text is a valid JSON object, otherwise the raw
                // string.
                output.put(var.getVar(), var.isJsonAnalysis() && StrUtils.isValidJSONObject(reply.getText()) ? JSON.parseObject(reply.getText()) : reply.getText());
            }
            data.put("output", output);
        }
        if (message.getCallbackMessage() != null) {
            // The callback receives the same map that is returned, so anything it adds also
            // appears in the Result.
            message.getCallbackMessage().callback(context, data);
        }
        return new Result(Errors.OK, data);
    }

    /**
     * 停止会话正在输出的回答：记下取消标志（"flowCancelled"），并停止正在执行的任务流。
     */
    public static Result runHandler(Context context, StopStreamMessage message) {
        if (context == null) {
            // No session means nothing to stop; the call still reports OK, with no data.
            return new Result(Errors.OK, null);
        }
        // Sets the session's flowCancelled value before asking FlowEngine to stop, so the flag is
        // already in place when stopChat runs.
        FlowCacheData.putCache(context.getChatSessionId(), "flowCancelled", "true");
        FlowEngine.stopChat(context, message.getTaskId(), String.valueOf(message.getFlowId()));
        return new Result(Errors.OK, message.getTaskId());
    }

    /**
     * 提示词文本是否是加密保存的提示词（gai_prompt 中已加密）的密文。
     */
    private static boolean isStoredCiphertext(Prompt prompt) {
        DynamicObject row = QueryServiceHelper.queryOne("gai_prompt", "isencrypted, prompt_tag",
                new QFilter[]{new QFilter("id", "=", prompt.getId())});
        return row != null && row.getBoolean("isencrypted") && Objects.equals(row.getString("prompt_tag"), prompt.getPrompt());
    }

    /**
     * 转发的动作执行后，继续等待它的任务流。
     */
    public static void callback(ForwardMessage message) {
        FlowEngine.signal(message);
    }
}
