/*
 * Runs a process synchronously under a fresh random session id, so calls share no chat state. It
 * caches a Context, builds a PROCESS ChatMessage with the input and params, and runs the handler
 * while a new round is held by this thread.
 */
package kd.ai.gai.core.helper;

import java.util.Map;
import java.util.UUID;

import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.message.ChatMessage;
import kd.ai.gai.core.flow.var.round.RoundContext;

/**
 * 流程调用：按 id 同步运行一个已保存的流程（gai_process），输入为用户输入与参数，返回流程结果。
 */
public class ProcessHelper {

    /**
     * 在一个新会话中运行流程；结果的数据是结束节点的输出。
     */
    public static Result callProcess(long processId, String userInput, Map<String, String> params) {
        Context context = new Context();
        context.setChatSessionId(UUID.randomUUID().toString().replace("-", ""));
        // The context is cached under the new session id before the handler runs.
        FlowCacheData.putContext(context.getChatSessionId(), context);
        ChatMessage message = new ChatMessage();
        message.setSkillId(processId);
        message.setSkillType(Skill.Type.PROCESS);
        message.setUserInput(userInput);
        message.setChatSessionId(context.getChatSessionId());
        message.setInParaMap(params);
        // The round is closed once runHandler returns or throws, which releases the thread's hold;
        // the saved round record stays in the store.
        try (RoundContext round = RoundContext.createForCurrentThread(context.getChatSessionId())) {
            return HandlerFactory.runHandler(context, message);
        }
    }
}
