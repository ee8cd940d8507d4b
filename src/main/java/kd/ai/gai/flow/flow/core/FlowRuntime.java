/*
 * Holds the fixed id "main" that names the main flow runtime.
 */
package kd.ai.gai.flow.flow.core;

/**
 * 任务流的运行时：主运行时的标识；并行分支在各自的运行时里执行。
 */
public class FlowRuntime {
    private static final String MAIN_RUNTIME_ID = "main";

    public static String getMainRuntimeId() {
        return MAIN_RUNTIME_ID;
    }
}
