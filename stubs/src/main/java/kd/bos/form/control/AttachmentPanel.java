// Host platform stand-in: an attachment panel: files uploaded or removed, passed to its upload listeners.
// The runner's "event KEY upload [{name,type,content}]" uploads files: they go to the temp-file
// cache and, unless a listener cancels, to the panel's attachment data (with the upload time and
// the uploading user's name as creator). A bill's save keeps the panel's files (host entity
// bos_attachment); the panel of a bill opened by pk shows them again.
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

/**
 * Keeps the panel's files in memory and loads a stored bill's rows on first read; save replaces
 * the stored rows for this form, pk and panel with that list. Uploaded files become temp-cache
 * URLs, which before-listeners may drop and upload listeners may cancel.
 */
public class AttachmentPanel extends Control {
    private final List<UploadListener> listeners = new ArrayList<>();
    private final List<BeforeAttachmentUploadListener> beforeListeners = new ArrayList<>();
    private final List<Map<String, Object>> attachments = new ArrayList<>();
    private boolean loaded;

    public void addUploadListener(UploadListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void addBeforeUploadListener(BeforeAttachmentUploadListener listener) {
        beforeListeners.add(listener);
    }

    public List<Map<String, Object>> getAttachmentData() {
        Object pk = ((kd.bos.mvc.form.FormView) getView()).getModel().getDataEntity().getPkValue();
        // The flag is set before loading, so stored rows are read at most once; save also sets it,
        // so rows it has just written are not added again.
        if (!loaded && ((kd.bos.mvc.form.FormView) getView()).getModel().getDataEntity().isFromDatabase()) {
            loaded = true;
            for (kd.bos.dataentity.entity.DynamicObject row : standin.Store.load("bos_attachment", filters(pk), null, 0, -1)) {
                Map<String, Object> file = new LinkedHashMap<>();
                file.put("name", row.getString("name"));
                file.put("type", row.getString("type"));
                file.put("size", row.getInt("size"));
                file.put("url", row.getString("url"));
                file.put("uploadTime", row.getLong("uploadtime"));
                file.put("creator", new kd.bos.dataentity.entity.OrmLocaleValue(row.getString("creator")));
                attachments.add(file);
            }
        }
        return attachments;
    }

    private kd.bos.orm.query.QFilter[] filters(Object pk) {
        return new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("formid", "=", ((kd.bos.mvc.form.FormView) getView()).getEntityId()),
                new kd.bos.orm.query.QFilter("pkid", "=", String.valueOf(pk)), new kd.bos.orm.query.QFilter("panel", "=", getKey())};
    }

    /** The bill was saved under pk: its files are kept with it. */
    public void save(Object pk) {
        List<Map<String, Object>> files = getAttachmentData();
        standin.Store.delete("bos_attachment", filters(pk));
        for (Map<String, Object> file : files) {
            kd.bos.dataentity.entity.DynamicObject row = new kd.bos.dataentity.entity.DynamicObject(standin.Store.type("bos_attachment"));
            row.set("formid", ((kd.bos.mvc.form.FormView) getView()).getEntityId());
            row.set("pkid", String.valueOf(pk));
            row.set("panel", getKey());
            for (String key : new String[]{"name", "type", "size", "url"}) {
                row.set(key, file.get(key));
            }
            row.set("uploadtime", file.get("uploadTime"));
            row.set("creator", file.get("creator") == null ? null : file.get("creator").toString());
            standin.Store.save(row);
        }
        loaded = true;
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
            file.put("uploadTime", System.currentTimeMillis());
            file.put("creator", new kd.bos.dataentity.entity.OrmLocaleValue(kd.bos.context.RequestContext.get().getUserName()));
            files.add(file);
        }
        BeforeAttachmentUploadEvent before = new BeforeAttachmentUploadEvent(this, files);
        beforeListeners.forEach(l -> l.beforeAttachmentUpload(before));
        // Only the files listed as cancelled are removed; the rest still go on to the upload
        // listeners.
        if (before.isCancel()) {
            shown("message", before.getMsg());
            files.removeAll(before.getCancelAttachments());
        }
        UploadEvent e = new UploadEvent(this, files.toArray());
        listeners.forEach(l -> l.upload(e));
        // A cancel here drops every file of the event: none is added to the panel and afterUpload
        // is not called.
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
