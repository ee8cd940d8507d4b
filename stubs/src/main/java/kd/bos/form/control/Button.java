// Host platform stand-in: a button; an upload button passes the files uploaded through it to its
// upload listeners as paths in the attachment file service (runner "event KEY upload [...]": each
// file {name, content} or {name, base64} is stored there under FORMID/KEY/NAME; a path names a file
// already there).
package kd.bos.form.control;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.fileservice.FileServiceFactory;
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
        List<Object> paths = new ArrayList<>();
        for (Object o : JSON.parseArray(args)) {
            if (o instanceof JSONObject) {
                JSONObject f = (JSONObject) o;
                byte[] data = f.containsKey("base64") ? java.util.Base64.getDecoder().decode(f.getString("base64"))
                        : f.getString("content").getBytes(StandardCharsets.UTF_8);
                String path = getView().getFormShowParameter().getFormId() + "/" + getKey() + "/" + f.getString("name");
                FileServiceFactory.getAttachmentFileService().upload(path, data);
                paths.add(path);
            } else {
                paths.add(o);
            }
        }
        UploadEvent e = new UploadEvent(this, paths.toArray(), getKey());
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            l.upload(e);
        }
        return true;
    }
}
