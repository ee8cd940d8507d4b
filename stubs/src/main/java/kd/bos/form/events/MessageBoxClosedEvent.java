// Host platform stand-in: the answer to a confirmation, with its callback id.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.MessageBoxResult;

public class MessageBoxClosedEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String callBackId;
    private final MessageBoxResult result;
    private final String resultValue;

    public MessageBoxClosedEvent(Object source, String callBackId, MessageBoxResult result, String resultValue) {
        super(source);
        this.callBackId = callBackId;
        this.result = result;
        this.resultValue = resultValue;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public MessageBoxResult getResult() {
        return result;
    }

    public String getResultValue() {
        return resultValue;
    }
}
