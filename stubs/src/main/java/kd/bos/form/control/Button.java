// Host platform stand-in: a button; an upload button passes the files uploaded through it (runner
// "event KEY upload [paths]", each path a file in the attachment file service) to its upload listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class Button extends Control {
    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    @Override
    public boolean clientEvent(String name, String args) {
        if (!"upload".equals(name) || uploadListeners.isEmpty()) {
            return false;
        }
        UploadEvent e = new UploadEvent(this, JSON.parseArray(args).toArray(), getKey());
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            l.upload(e);
        }
        return true;
    }
}
