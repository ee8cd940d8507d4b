// Host platform stand-in: what an operation did: success, the keys it handled, its messages (its
// text is JSON).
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

    /**
     * Same list as getAllErrorInfo in this stub; the platform's getAllErrorOrValidateInfo also
     * includes the validators' messages, which this stub does not keep apart from errors.
     */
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

    /** The result as JSON: success, message, successPkIds and allErrorInfo (each with its message). */
    @Override
    public String toString() {
        com.alibaba.fastjson.JSONObject json = new com.alibaba.fastjson.JSONObject(true);
        json.put("success", success);
        json.put("message", message);
        json.put("successPkIds", successPkIds);
        com.alibaba.fastjson.JSONArray errorInfo = new com.alibaba.fastjson.JSONArray();
        for (IOperateInfo info : errors) {
            errorInfo.add(java.util.Collections.singletonMap("message", info.getMessage()));
        }
        json.put("allErrorInfo", errorInfo);
        return json.toJSONString();
    }
}
