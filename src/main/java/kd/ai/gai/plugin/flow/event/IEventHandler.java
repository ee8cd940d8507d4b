/*
 * Handles one designer event, given the event's raw argument string.
 */
package kd.ai.gai.plugin.flow.event;

/**
 * 任务流设计器前端事件的处理器。处理器是单例，不保存请求的状态。
 */
public interface IEventHandler {
    void handleEvent(String eventArgs);
}
