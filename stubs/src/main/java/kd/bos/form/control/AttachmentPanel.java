// Host platform stand-in: an attachment panel: files uploaded or removed, passed to its upload listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
    private final List<UploadListener> listeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** The user uploaded a file (a map with name, type, url, ...). */
    public void upload(Map<String, Object> file) {
        UploadEvent e = new UploadEvent(this, new Object[] {file});
        for (UploadListener l : new ArrayList<>(listeners)) {
            l.afterUpload(e);
        }
    }

    public void remove(Map<String, Object> file) {
        shown("removed", file.get("name"));
        UploadEvent e = new UploadEvent(this, new Object[] {file});
        for (UploadListener l : new ArrayList<>(listeners)) {
            l.afterRemove(e);
        }
    }
}
