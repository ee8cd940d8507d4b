/*
 * Carries the outcome of one run as an error code plus an untyped payload; both are set once in
 * the constructor and never changed.
 */
package kd.ai.gai.core.engine;

import kd.bos.exception.ErrorCode;

/**
 * 一次执行的结果：错误码（成功为 "0"）与数据。
 */
public class Result {
    private ErrorCode errorCode;
    private Object data;

    public Result(ErrorCode errorCode, Object data) {
        this.errorCode = errorCode;
        this.data = data;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public Object getData() {
        return data;
    }
}
