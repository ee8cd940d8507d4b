package kd.ai.gai.plugin.flow.config.node;

/**
 * 调用Agent配置界面
 */
public class AgentFlowConfigPlugin {
}
