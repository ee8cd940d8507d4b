/*
 * Collects the error codes the engine returns: shared constants for success, and factory methods
 * that build a new ErrorCode with a localized message on each call.
 */
package kd.ai.gai.core.engine;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 引擎的错误码：OK 是成功（"0"）。
 */
public class Errors {
    /**
     * Shares code 0 with FAKE_OK; only the message tells the two apart.
     */
    public static final ErrorCode OK = new ErrorCode("0", "OK");
    /** 处理完成，但回答是给用户看的错误提示（如模型服务的报错）。 */
    public static final ErrorCode FAKE_OK = new ErrorCode("0", "FAKE_OK");

    public static ErrorCode getLLM_ERROR() {
        return new ErrorCode("gai.llm.error", ResManager.loadKDString("大模型服务调用出错。", "Errors_1", "ai-gai-core"));
    }

    public static ErrorCode getINPUT_NOT_EMPTY_ERROR() {
        return new ErrorCode("gai.input.notEmpty", ResManager.loadKDString("输入参数不能为空。", "Errors_0", "ai-gai-core"));
    }

    /**
     * 执行中的内部错误，带原因。
     */
    public static ErrorCode internalError(String message) {
        return new ErrorCode("gai.internal", message);
    }

    /**
     * 知识库节点不支持的检索方式。
     */
    public static ErrorCode notSupportRepoType(String repoType) {
        // The repo type fills the %s in the localized message.
        return new ErrorCode("gai.repo.notSupportType", ResManager.loadKDString("不支持的知识库类型：%s", "Errors_1", "ai-gai-core", repoType));
    }
}
