/*
 * Contract for control actions: the target control name and whether batching is allowed.
 */
package kd.ai.gai.plugin.common;

public interface FlowControlAction {
    String getControlName();
    boolean supportBatch();
}
