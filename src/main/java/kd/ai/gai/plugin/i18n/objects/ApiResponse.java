/*
 * Wraps the platform's custom API result with a String payload and tracks the outcome as a status
 * plus an error code and message: success sets status true with code "success", and errors set
 * status false.
 */
package kd.ai.gai.plugin.i18n.objects;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.result.CustomApiResult;

@ApiModel
public class ApiResponse extends CustomApiResult<String> {

    protected void setSuccess() {
        setSuccess("");
    }

    protected void setSuccess(String message) {
        super.setStatus(true);
        super.setMessage(message);
        super.setErrorCode("success");
    }

    protected void setError(String errorCode, String message) {
        super.setStatus(false);
        super.setErrorCode(errorCode);
        super.setMessage(message);
    }

    public boolean isSuccess() {
        return super.isStatus();
    }

    public boolean getSuccess() {
        return super.isStatus();
    }

    /**
     * Any outside call to setErrorCode also sets status to false and blanks the message.
     * setSuccess avoids this by calling the parent's setter directly.
     */
    @Override
    public void setErrorCode(String errorCode) {
        this.setError(errorCode, "");
    }
}
