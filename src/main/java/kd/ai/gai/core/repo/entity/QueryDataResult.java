/*
 * The generic result of an export query: a success flag, a message and a payload of type T.
 */
package kd.ai.gai.core.repo.entity;

/**
 * 查询导出数据的结果：是否成功、说明与数据。
 */
public class QueryDataResult<T> {
    /**
     * A primitive, so a new result reports false until setSuccess(true) is called.
     */
    private boolean success;
    private String message;
    private T data;

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
