/*
 * Controls an attachment upload dialog for a knowledge base. Before upload, repos of type
 * kd_code_gen reject any file whose type text lacks json. Each file's size is checked against a 50
 * MB limit during upload and again when OK is clicked. OK returns the attachment list to the
 * parent and closes the dialog. Cancel first removes each uploaded file's url from the temporary
 * file cache, then closes.
 */
package kd.ai.gai.plugin.repo;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeAttachmentUploadEvent;
import kd.bos.form.control.events.BeforeAttachmentUploadListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 知识库上传
 * <p>
 * 1）不允许上传大于50M的附件
 * 2）编码生成类型知识库只允许上传json格式
 *
 */
public class GaiRepoUploadPlugin extends AbstractFormPlugin implements ClickListener, UploadListener,BeforeAttachmentUploadListener {

    /**
     * 按钮确认标识符
     */
    private static final String btnok="btnok";
    /**
     * 按钮取消标识符
     */
    private static final String btncancel="btncancel";

    /**
     * 文件上传
     */
    private static final String file_upload="file_upload";

    /**
     * 文件大小50M
     */
    private static final int file_max_size = 50 * 1024 * 1024;

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(btnok);
        addClickListeners(btncancel);
        // Both listeners sit on the same file_upload panel: type checks run before the upload and
        // size checks run during it.
        AttachmentPanel attachmentPanel = this.getView().getControl(file_upload);
        attachmentPanel.addUploadListener(this);
        attachmentPanel.addBeforeUploadListener(this);
    }

    /**
     * 代码生成类型知识库只允许上传json文件
     */
    @Override
    public void beforeAttachmentUpload(final BeforeAttachmentUploadEvent e) {
        // Any other type, or a missing type parameter, skips the check and allows every file.
        String repoType = (String) this.getView().getFormShowParameter().getCustomParam("type");
        boolean codeGen = "kd_code_gen".equals(repoType);
        if (codeGen) {
            List<Map<String, Object>> attachments = e.getSourceAttachments();
            for (Map<String, Object> attachment : attachments) {
                String fileType = (String) attachment.get("type");
                // This is a substring test, so a type such as application/json passes while
                // text/plain is added to the cancel list.
                boolean isJson = fileType.contains("json");
                if (!isJson) {
                    e.getCancelAttachments().add(attachment);
                }
            }
            int size = e.getCancelAttachments().size();
            // One non-JSON file cancels the whole upload, not just that file, and sets the message
            // shown.
            if (size > 0) {
                e.setCancel(true);
                e.setMsg(ResManager.loadKDString("【知识库-代码生成】上传的文件类型有误，请上传Json类型。",
                        "GaiRepoUploadPlugin_15173880", "ai-gai-plugin"));
            }
        }
    }

    @Override
    public void upload(UploadEvent evt) {
        // 获取上传文件的路径列表
        Object[] urls = evt.getUrls();
        // 判断上传文件数量并进行遍历操作
        if(Objects.nonNull(urls) && urls.length > 0) {
            for (Object url : urls) {
                // Only LinkedHashMap entries are checked; entries of other types are passed over.
                if (url instanceof LinkedHashMap) {
                    //文件详情信息
                    Map<String, Object> attUrl = (Map<String, Object>) url;
                    //是否取消
                    boolean no_status = !checkFileSize(attUrl);
                    // The loop keeps going after an oversized file, so any oversized entry leaves
                    // the event cancelled.
                    if (no_status) {
                        evt.setCancel(true);// 如果当前文件不可用，则取消上传
                        evt.setCancelMsg(ResManager.loadKDString("上传的附件文件大于50M,请重新上传",
                                "GaiRepoUploadPlugin_15173881", "ai-gai-plugin"));
                    }
                }
            }
        }
    }

    /**
     * 校验文件大小
     * @return true 文件在50M以内
     * @return false 文件大于50M
     */
    private boolean checkFileSize(Map<String, Object> attUrl) {
        //文件的大小(size)
        Integer size = (Integer) attUrl.get("size");
        // The limit is 50 * 1024 * 1024 = 52,428,800 bytes and is tested with a strict >. A size
        // of exactly 52,428,800 passes, while 52,428,801 returns false.
        if(size > file_max_size){
            return false;
        }
        return true;
    }

    /**
     * 按钮事件监听点击事件
     */
    @Override
    public void click(EventObject evt) {
        AttachmentPanel panel = this.getControl(file_upload);
        //获取上传的文件
        List<Map<String, Object>> files = panel.getAttachmentData();

        Button button= (Button) evt.getSource();
        String buttonOp=button.getKey();
        //确认按钮且存在附件
        if (btnok.equals(buttonOp) && Objects.nonNull(files)){
            for (Map<String, Object> file : files) {
                boolean no_status = !checkFileSize(file);
                if (no_status) {
                    String message = ResManager.loadKDString("上传的附件文件大于50M,请重新上传",
                            "GaiRepoUploadPlugin_0", "ai-gai-plugin");
                    this.getView().showTipNotification(message);
                    return;
                }
            }
            // The parent receives the same attachment maps that were just size-checked.
            this.getView().returnDataToParent(files);
            this.getView().close();
        } else if (btncancel.equals(buttonOp)) {
            if (Objects.nonNull(files)) {
                for (Map<String, Object> file : files) {
                    // Each url is the key used to drop the uploaded file from the temporary file
                    // cache, so cancelled uploads are removed from that cache.
                    String url = (String) file.get("url");
                    // 按url删除临时文件缓存
                    CacheFactory.getCommonCacheFactory().getTempFileCache().remove(url);
                }
            }
            this.getView().close();
        }

    }
}
