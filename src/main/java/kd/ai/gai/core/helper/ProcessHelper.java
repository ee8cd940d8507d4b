package kd.ai.gai.core.helper;

import java.util.Map;

import kd.ai.gai.core.engine.Result;

/**
 * 流程调用：按 id 同步运行一个已保存的流程（gai_process），输入为用户输入与参数，返回流程结果。
 */
public class ProcessHelper {

    /**
     * 流程由工作流引擎运行；引擎接入之前调用即失败，调用方按失败处理。
     */
    public static Result callProcess(long processId, String userInput, Map<String, String> params) {
        throw new UnsupportedOperationException("工作流引擎尚未接入，流程 " + processId + " 不能运行");
    }
}
