// Host platform stand-in: an attachment panel: files uploaded or removed, passed to its upload listeners.
// The runner's "event KEY upload [{name,type,content}]" uploads files: they go to the temp-file
// cache and, unless a listener cancels, to the panel's attachment data.
package kd.bos.form.control;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.form.control.events.BeforeAttachmentUploadEvent;
import kd.bos.form.control.events.BeforeAttachmentUploadListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
    private final List<UploadListener> listeners = new ArrayList<>();
    private final List<BeforeAttachmentUploadListener> beforeListeners = new ArrayList<>();
    private final List<Map<String, Object>> attachments = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void addBeforeUploadListener(BeforeAttachmentUploadListener listener) {
        beforeListeners.add(listener);
    }

    public List<Map<String, Object>> getAttachmentData() {
        return attachments;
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

    @Override
    public boolean clientEvent(String name, String args) {
        if (!"upload".equals(name)) {
            return false;
        }
        List<Map<String, Object>> files = new ArrayList<>();
        for (Object o : JSON.parseArray(args)) {
            JSONObject f = (JSONObject) o;
            byte[] data = f.containsKey("base64") ? java.util.Base64.getDecoder().decode(f.getString("base64"))
                    : f.getString("content").getBytes(StandardCharsets.UTF_8);
            Map<String, Object> file = new LinkedHashMap<>();
            file.put("name", f.getString("name"));
            file.put("type", f.getString("type"));
            file.put("size", f.containsKey("size") ? f.getInteger("size") : data.length);
            file.put("url", CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(f.getString("name"), new ByteArrayInputStream(data), 7200));
            file.put("createdate", System.currentTimeMillis());
            files.add(file);
        }
        BeforeAttachmentUploadEvent before = new BeforeAttachmentUploadEvent(this, files);
        beforeListeners.forEach(l -> l.beforeAttachmentUpload(before));
        if (before.isCancel()) {
            shown("message", before.getMsg());
            files.removeAll(before.getCancelAttachments());
        }
        UploadEvent e = new UploadEvent(this, files.toArray());
        listeners.forEach(l -> l.upload(e));
        if (e.isCancel()) {
            shown("message", e.getCancelMsg());
            return true;
        }
        attachments.addAll(files);
        shown("files", attachments.size());
        files.forEach(this::upload);
        return true;
    }
}
