/*
 * Uses only the enum's code string, with the caller's text in place of the enum's message.
 */
package kd.ai.gai.core.code;

import kd.bos.exception.ErrorCode;

/**
 * 由平台错误码和附加信息构造宿主的错误码。
 */
public class GaiExceptionUtil {
    public static ErrorCode buildExtMsgErr(GaiErrorCode code, String msg) {
        return new ErrorCode(code.getCode(), msg);
    }
}
