/*
 * Shows a card for one generated PPT file, with its name, creation time, a download action and a
 * preview action. afterBindData looks up the file from the "fileId" parameter, fills the card,
 * keeps the download URL in the page cache and hides the preview button when no "previewFileId"
 * was given. A failed lookup or an empty id replaces the card with a tips panel. click then
 * downloads from the cached URL, or runs FilePreview on previewFileId for every other registered
 * control.
 */
package kd.ai.gai.plugin.aicreator;

import java.util.EventObject;

import kd.ai.gai.core.domain.dto.agent.FileInfo;
import kd.ai.gai.core.domain.vo.ContextData;
import kd.ai.gai.core.file.FilePreview;
import kd.ai.gai.core.service.agent.FileService;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * @Description ppt预览
 */
public class GaiPPTPreviewPlugin extends AbstractFormPlugin  {
    private static final Log log = LogFactory.getLog(GaiPPTPreviewPlugin.class);

    private static final String KEY_PREVIEW = "preview";
    private static final String KEY_DOWNLOAD = "download";
    private static final String KEY_FLEX_FILE = "flexfile";
    private static final String KEY_FLEX_TIPS = "flextips";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The card's icon, text and layout panels are registered too, so a click on any of them
        // reaches the preview path in click; only flexdownload and download lead to the download.
        this.addClickListeners(new String[]{"flexppticon", "pptimageap", "flexcenter", "flexcenter2", "filename", "flexctime", "createtimelabel", "createtime", "flexpptpreview", "flexdownload", KEY_PREVIEW, KEY_DOWNLOAD});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String controlKey = control.getKey();
        if ("flexdownload".equalsIgnoreCase(controlKey) || KEY_DOWNLOAD.equalsIgnoreCase(controlKey)) {
            // downloadUrl is put into the page cache only in afterBindData, after a successful
            // file lookup.
            this.getView().download(this.getPageCache().get("downloadUrl"));
            return;
        }
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // An absent previewFileId becomes an empty string, which is wrapped as a "byUpload"
        // context item for FilePreview.
        String previewFileId = StringUtils.defaultString((String)fsp.getCustomParam("previewFileId"), "");
        ContextData.Item item = new ContextData.Item("byUpload", previewFileId);
        FilePreview filePreview = new FilePreview(item, this.getView());
        filePreview.preview();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The card is made visible first so that showTips, called below when the file is missing
        // or the id is empty, can switch to the tips panel instead.
        this.showFileCard();
        Image image = (Image)this.getControl("pptimageap");
        image.setUrl("/kingdee/gai/images/pc/aicreator/ppt.png");
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String fileId = StringUtils.defaultString((String)fsp.getCustomParam("fileId"), "");
        String previewFileId = StringUtils.defaultString((String)fsp.getCustomParam("previewFileId"), "");
        log.info("fileId:{}, previewFileId:{}", fileId, previewFileId);
        if (StringUtils.isNotEmpty(fileId)) {
            // fileId must be numeric; Long.parseLong throws for any other non-empty text.
            FileInfo fileInfo = FileService.queryFileUrl(Long.parseLong(fileId), false);
            if (fileInfo == null) {
                this.showTips(ResManager.loadKDString("文件不存在", "GaiPPTPreviewPlugin_auto_1", "ai-gai-plugin", new Object[0]));
                return;
            }

            Label filenameLabel = (Label)this.getControl("filename");
            Label createtimeLabel = (Label)this.getControl("createtime");
            filenameLabel.setText(fileInfo.getName());
            // The creation time is shown to the minute, as year-month-day hour:minute.
            createtimeLabel.setText(DateFormatUtils.format(fileInfo.getCreateTime(), "yyyy-MM-dd HH:mm"));
            this.getPageCache().put("downloadUrl", fileInfo.getFileUrl());
            // Without a preview id, the preview button is hidden while the file details and
            // download stay.
            if (StringUtils.isEmpty(previewFileId)) {
                this.getView().setVisible(Boolean.FALSE, new String[]{KEY_PREVIEW});
            }
        } else {
            this.showTips(ResManager.loadKDString("参数错误：文件ID不能为空", "GaiPPTPreviewPlugin_15176175", "ai-gai-plugin", new Object[0]));
        }
    }

    /**
     * Each of these two helpers sets both panels, so that exactly one of the file card and the
     * tips panel is shown at a time.
     */
    private void showFileCard() {
        this.getView().setVisible(Boolean.FALSE, new String[]{"flextips"});
        this.getView().setVisible(Boolean.TRUE, new String[]{"flexfile"});
    }

    private void showTips(String tips) {
        this.getView().setVisible(Boolean.FALSE, new String[]{"flexfile"});
        this.getView().setVisible(Boolean.TRUE, new String[]{"flextips"});
        Label tipsLabel = (Label)this.getControl("tips");
        tipsLabel.setText(tips);
    }

}
