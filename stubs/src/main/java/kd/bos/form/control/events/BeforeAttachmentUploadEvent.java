// Host platform stand-in: files are about to be uploaded to an attachment panel.
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.events.CancelEventArgs;

public class BeforeAttachmentUploadEvent extends CancelEventArgs {
    private static final long serialVersionUID = 1L;
    private final List<Map<String, Object>> sourceAttachments;
    private final List<Map<String, Object>> cancelAttachments = new ArrayList<>();
    private String msg;

    public BeforeAttachmentUploadEvent(Object source, List<Map<String, Object>> sourceAttachments) {
        super(source);
        this.sourceAttachments = sourceAttachments;
    }

    public List<Map<String, Object>> getSourceAttachments() {
        return sourceAttachments;
    }

    public List<Map<String, Object>> getCancelAttachments() {
        return cancelAttachments;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
