package kd.ai.gai.core.engine;

import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.engine.message.ChatMessage;
import kd.ai.gai.core.engine.message.ForwardMessage;
import kd.ai.gai.core.flow.runtime.FlowEngine;
import kd.bos.dataentity.resource.ResManager;

/**
 * 对话消息的处理入口：按所选技能的类型交给对应的处理；任务流由 FlowEngine 运行。
 */
public class HandlerFactory {
    public static Result runHandler(Context context, ChatMessage message) {
        if (message.getSkillType() == Skill.Type.PROCESS) {
            return FlowEngine.run(context, message);
        }
        if (message.getSkillType() == Skill.Type.AGENT) {
            return kd.ai.gai.core.service.agent.AgentService.run(context, message);
        }
        return new Result(Errors.internalError(ResManager.loadKDString("不支持的技能类型：%s", "HandlerFactory_0", "ai-gai-core",
                message.getSkillType())), null);
    }

    /**
     * 转发的动作执行后，继续等待它的任务流。
     */
    public static void callback(ForwardMessage message) {
        FlowEngine.signal(message);
    }
}
