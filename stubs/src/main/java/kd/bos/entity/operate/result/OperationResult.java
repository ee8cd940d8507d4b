// Host platform stand-in: what an operation did: success, the keys it handled, its messages.
package kd.bos.entity.operate.result;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class OperationResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> errors = new ArrayList<>();

    public boolean isSuccess() {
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

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    public List<IOperateInfo> getAllErrorInfo() {
        return errors;
    }

    public void addError(IOperateInfo info) {
        errors.add(info);
        success = false;
    }

    @Override
    public String toString() {
        return (success ? "成功" : "失败") + (message == null ? "" : " " + message) + (errors.isEmpty() ? "" : " " + errors);
    }
}
