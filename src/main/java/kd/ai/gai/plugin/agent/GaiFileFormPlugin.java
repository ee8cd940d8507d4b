/*
 * Supports a form that holds one uploaded file and its metadata. After an upload it copies the
 * file's name, size and type into the model, and after each operation it stores the record's
 * primary key in "fileid". On data binding it rewrites each attachment's visibility flags so
 * preview is shown and rename and delete are hidden, while download follows the "filedownload" app
 * parameter. If the caller passes "previewFile" as true, the attachment preview opens straight
 * after binding. New records take the root organisation as their creating org.
 */
package kd.ai.gai.plugin.agent;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.util.AgentAppParamsUtils;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 动态表单上传文件表单插件
 */
public class GaiFileFormPlugin extends AbstractFormPlugin implements UploadListener {

    private static final Log log = LogFactory.getLog(GaiFileFormPlugin.class);

    private static final String KEY_ATTACHMENTPANELAP = "attachmentpanelap";
    public static final String FILED_OWNLOAD = "filedownload";

    @Override
    public void registerListener(EventObject e) {
        // Registering here is what makes the panel call afterUpload on this plugin.
        AttachmentPanel attachmentPanel = getView().getControl(KEY_ATTACHMENTPANELAP);
        attachmentPanel.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        getModel().setValue("createorg", Long.valueOf(OrgUnitServiceHelper.getRootOrgId()));
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        // Each entry overwrites the same three fields, so after a multi-file upload only the last
        // file's name, size and type remain.
        for(Object url : evt.getUrls()) {
            Map<String, Object> map = (Map<String, Object>)url;
            String name = (String) map.get("name");
            getModel().setValue("name",name);
            getModel().setValue("filesize",map.get("size"));
            getModel().setValue("filetype",map.get("type"));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // This runs after every operation, whatever its kind, and copies the data entity's primary
        // key into fileid.
        getModel().setValue("fileid", getModel().getDataEntity(true).getPkValue());
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        AttachmentPanel panel = (AttachmentPanel)this.getControl(KEY_ATTACHMENTPANELAP);
        List<Map<String, Object>> attachmentData = panel.getAttachmentData();
        Map<String, Object> appParam = AgentAppParamsUtils.getAppParam();

        // The parameter must be present as a Boolean, because the cast unboxes it directly.
        boolean disableDownload = (Boolean) appParam.get(FILED_OWNLOAD);
        for(Map<String, Object> attachmentMap : attachmentData){
            String visiablePreview = "1";
            String visiableDownload =  disableDownload  ?  "0" : "1";
            String visiableRename = "0";
            String visiableDelete = "0";
            // The flags are concatenated in the order preview, download, rename, delete. With
            // downloads disabled the string is "1000"; otherwise it is "1100".
            attachmentMap.put("visible", visiablePreview + visiableDownload + visiableRename + visiableDelete);
        }

        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        // Sends the edited attachment list to the client so the panel shows the new flags.
        clientViewProxy.setEntryProperty(KEY_ATTACHMENTPANELAP, "data", attachmentData);
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        // An absent "previewFile" counts as false.
        boolean previewFile = (boolean)params.getOrDefault("previewFile", false);
        if(previewFile){
            this.getView().previewAttachment(params);
        }
    }
}
