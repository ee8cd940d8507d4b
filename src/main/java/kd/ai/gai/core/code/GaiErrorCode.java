/*
 * Lists error codes, each with a code string and an optional default message that is localized
 * when read.
 */
package kd.ai.gai.core.code;

import kd.bos.dataentity.resource.ResManager;

/**
 * 平台的错误码。
 */
public enum GaiErrorCode {
    REPO_DEL_ERR("gai.repo.delete.error"),
    MESSAGE_TYPE_INIT_ERROR("gai.message.type.init", "消息类型初始化失败。"),
    ERR_ASSISTANT("gai.assistant.error", "助手处理请求出错。");

    private final String code;
    private final String msg;

    GaiErrorCode(String code) {
        this(code, null);
    }

    GaiErrorCode(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        // Looks up text under the key GaiErrorCode_ plus the constant name, such as
        // GaiErrorCode_ERR_ASSISTANT. Constants without a message, like REPO_DEL_ERR, return null.
        return msg == null ? null : ResManager.loadKDString(msg, "GaiErrorCode_" + name(), "ai-gai-core");
    }
}
