/*
 * Opens an uploaded chat file in the page, after looking up its URL through FileService.
 */
package kd.ai.gai.core.file;

import kd.ai.gai.core.domain.dto.agent.FileInfo;
import kd.ai.gai.core.domain.vo.ContextData;
import kd.ai.gai.core.service.agent.FileService;
import kd.bos.form.IFormView;

import org.apache.commons.lang3.StringUtils;

/**
 * 文件预览：上传的智能体文件按其地址在页面打开。
 */
public class FilePreview {
    private final ContextData.Item item;
    private final IFormView view;

    public FilePreview(ContextData.Item item, IFormView view) {
        this.item = item;
        this.view = view;
    }

    public void preview() {
        // Only uploaded items with an all-digit file id go on. Other sources, or ids like "f-12",
        // are ignored without error.
        if (!"byUpload".equals(item.getSource()) || !StringUtils.isNumeric(item.getFileId())) {
            return;
        }
        FileInfo fileInfo = FileService.queryFileUrl(Long.parseLong(item.getFileId()), true);
        // When no file is found, nothing is opened.
        if (fileInfo != null) {
            view.openUrl(fileInfo.getFileUrl());
        }
    }
}
