/*
 * Runs an import dialog that collects uploaded attachments and an import type and hands them back
 * to the form that opened it. Uploads are checked against a 50 MB limit through the shared
 * checkFileSize helper as they arrive, and again when OK is pressed. OK returns a map holding the
 * attachment list and the import type to the parent, then closes. Cancel first removes the
 * uploaded files from the temporary file cache, then closes. Changing the import type shows the
 * labelap control only for the cover type.
 */
package kd.ai.gai.plugin.process;

import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeAttachmentUploadEvent;
import kd.bos.form.control.events.BeforeAttachmentUploadListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.CollectionUtils;

public class GaiProcessImportPlugin extends AbstractFormPlugin implements ClickListener, UploadListener, BeforeAttachmentUploadListener {
    private static final String btnok = "btnok";
    private static final String btncancel = "btncancel";
    private static final String file_upload = "file_upload";
    /**
     * Upper bound in bytes: 50 × 1024 × 1024 = 52,428,800. Both the upload handler and the OK
     * button compare against it.
     */
    private static final int file_max_size = 50*1024*1024;

    private static final String KEY_IMPORT_TYPE = "importtype";
    private static final String KEY_FILES = "files";
    private static final String KEY_COVER = "cover";
    private static final String KEY_LABELAP = "labelap";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(btnok);
        this.addClickListeners(btncancel);
        AttachmentPanel attachmentPanel = this.getView().getControl(file_upload);
        attachmentPanel.addUploadListener(this);
        attachmentPanel.addBeforeUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new form starts with the label hidden. Only propertyChanged shows it, when the import
        // type becomes cover.
        getView().setVisible(false,KEY_LABELAP);
    }

    @Override
    public void beforeAttachmentUpload(BeforeAttachmentUploadEvent e) {

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if (propertyName.equals(KEY_IMPORT_TYPE)){
            ChangeData data=e.getChangeSet()[0];
            // Visibility follows the new value on every change, so switching away from cover hides
            // the label again. The comparison ignores case.
            getView().setVisible(StringUtils.equalsIgnoreCase(KEY_COVER,data.getNewValue().toString()),KEY_LABELAP);
        }
    }

    @Override
    public void upload(UploadEvent evt) {
        Object[] urls=evt.getUrls();
        // Only url entries that arrive as LinkedHashMap are inspected. Other objects pass without
        // any size check.
        if(Objects.nonNull(urls) && urls.length>0){
            for (Object url:urls){
                if (url instanceof LinkedHashMap){
                    @SuppressWarnings("unchecked")
                    Map<String,Object> attUrl=(Map)url;
                    boolean no_status=!checkFileSize(attUrl);
                    // The cancel flag is taken from the size check of each inspected attachment.
                    // The oversize message is set next to it whatever the result.
                    evt.setCancel(no_status);
                    evt.setCancelMsg(ResManager.loadKDString("上传的附件文件大于50M,请重新上传","GaiProcessImportPlugin_15173841",
                            "ai-gai-plugin"));
                }
            }
        }
    }

    /**
     * Reads the byte count from the attachment map's size entry and accepts anything up to and
     * including the limit. For example, 52,428,800 passes and 52,428,801 fails.
     */
    private boolean checkFileSize(Map<String,Object> attUrl){
        Integer size=(Integer) attUrl.get("size");
        if (size>file_max_size){
            return false;
        }
        return true;
    }

    @Override
    public void click(EventObject evt) {
        AttachmentPanel panel= this.getControl(file_upload);
        List<Map<String,Object>> files= panel.getAttachmentData();
        Button button = (Button)evt.getSource();
        String buttonOp = button.getKey();
        if (btnok.equals(buttonOp)){
            if (CollectionUtils.isEmpty(files)){
                this.getView().showTipNotification(ResManager.loadKDString("请先上传文件",
                        "GaiProcessImportPlugin_15173842","ai-gai-plugin"));
                return;
            }
            boolean no_status;
            for (Map<String,Object> file:files){
                no_status=!checkFileSize(file);
                if (no_status){
                    this.getView().showTipNotification(ResManager.loadKDString("上传的附件文件大于50M,请重新上传","GaiProcessImportPlugin_15173843",
                            "ai-gai-plugin"));
                    return;
                }
            }
            // Reached only when at least one file exists and none is oversized. The parent
            // receives the attachment list under files and the chosen type under importtype.
            Map<String,Object> map = new HashMap<>();
            map.put(KEY_FILES,files);
            map.put(KEY_IMPORT_TYPE,this.getModel().getValue(KEY_IMPORT_TYPE));
            this.getView().returnDataToParent(map);
            this.getView().close();
        }else if (btncancel.equals(buttonOp)){
            String url;
            // Cancel removes each uploaded file from the temporary file cache, keyed by its url,
            // before the dialog closes.
            for (Map<String,Object> file:files){
                url=(String) file.get("url");
                CacheFactory.getCommonCacheFactory().getTempFileCache().remove(url);
            }
            this.getView().close();
        }
    }
}
