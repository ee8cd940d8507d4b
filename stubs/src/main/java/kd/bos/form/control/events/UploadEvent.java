// Host platform stand-in: files were uploaded to or removed from an attachment panel; an upload
// listener may cancel an upload with a message.
package kd.bos.form.control.events;

import kd.bos.form.events.CancelEventArgs;

public class UploadEvent extends CancelEventArgs {
    private static final long serialVersionUID = 1L;
    private final Object[] urls;
    private String cancelMsg;
    private String callbackKey;

    public UploadEvent(Object source, Object[] urls) {
        super(source);
        this.urls = urls;
    }

    public UploadEvent(Object source, Object[] urls, String callbackKey) {
        this(source, urls);
        this.callbackKey = callbackKey;
    }

    /** The key of the control the files were uploaded through. */
    public String getCallbackKey() {
        return callbackKey;
    }

    public Object[] getUrls() {
        return urls;
    }

    public String getCancelMsg() {
        return cancelMsg;
    }

    public void setCancelMsg(String cancelMsg) {
        this.cancelMsg = cancelMsg;
    }
}
