/*
 * Reports a fixed choice of flow engine: isNewFlowEngine always returns true.
 */
package kd.ai.gai.core.service.agent;

/**
 * 智能体与任务流运行方式的服务。
 */
public class AgentServiceService {
    /**
     * 转发的动作执行后由任务流引擎（FlowEngine）继续，而不经由处理器回调。
     */
    public static boolean isNewFlowEngine() {
        return true;
    }
}
