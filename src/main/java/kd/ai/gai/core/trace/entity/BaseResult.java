/*
 * Carries the outcome of a call. success sets status true with error code "0" and the data; fail
 * sets status false with code "-1" and a message. Data on a failed result can be attached
 * afterwards with setData.
 */
package kd.ai.gai.core.trace.entity;

/**
 * 调用结果：errCode "0" 成功、"-1" 失败，附带错误信息与数据
 */
public class BaseResult {

    public static final String SUCCESS = "0";
    public static final String FAILED = "-1";

    /**
     * Left null on objects built with the public no-argument constructor; only the factories set
     * it.
     */
    private String errCode;
    private String errMsg;
    private boolean status;
    private Object data;

    /**
     * errMsg stays null on success.
     */
    public static BaseResult success(Object data) {
        BaseResult result = new BaseResult();
        result.errCode = SUCCESS;
        result.status = true;
        result.data = data;
        return result;
    }

    /**
     * data is null until setData is called, as RestfulApiToolHandler.exec does for non-2xx
     * replies.
     */
    public static BaseResult fail(String errMsg) {
        BaseResult result = new BaseResult();
        result.errCode = FAILED;
        result.errMsg = errMsg;
        result.status = false;
        return result;
    }

    public String getErrCode() {
        return errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public boolean getStatus() {
        return status;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
