/*
 * Builds a new LlmService for the given model and streaming flag on every call; nothing is reused.
 */
package kd.ai.gai.core.service;

import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.service.llm.LlmService;

/**
 * 按模型取模型服务的执行器。
 */
public class LlmServiceFactory {
    public static LlmService getExecutor(LLM llm, boolean stream) {
        return new LlmService(llm, stream);
    }
}
