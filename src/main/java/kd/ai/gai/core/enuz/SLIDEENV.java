/*
 * Six chat environments. The constants carry only their names and have no codes.
 */
package kd.ai.gai.core.enuz;

/**
 * 对话所在的环境：主页侧边栏、助手、智能体、简单对话、提示词调试、任务流调试。
 */
public enum SLIDEENV {
    MAIN, ASSISTANT, AGENT, SIMPLE_CHAT, PLAYGROUND, DEBUG_WORKFLOW
}
