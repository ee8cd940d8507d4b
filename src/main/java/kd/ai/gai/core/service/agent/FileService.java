/*
 * Stores file content in two ways. Short-lived text goes to the platform temp file cache and gets
 * a download address. Agent files are checked by extension, uploaded to the attachment file
 * service under a path built from a freshly generated id, and recorded in gai_file. queryFileUrl
 * reads such a record back, and replaceGaiimg2MarkdownPic rewrites image markers in chat text.
 */
package kd.ai.gai.core.service.agent;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.domain.dto.agent.FileInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.io.IOUtils;

/**
 * 文件：把内容存为临时文件并给出下载地址；智能体文件的内容存入附件文件服务，记录存入 gai_file。
 */
public class FileService {
    private static final String ENTITY = "gai_file";
    /** 可保存的文件类型（扩展名） */
    private static final java.util.List<String> SUPPORTED_TYPES = java.util.Arrays.asList("doc", "docx", "xlsx", "xls", "ppt",
            "pptx", "wps", "pdf", "txt", "csv", "json", "jpg", "jpeg", "png", "bmp");

    /**
     * 存为临时文件（保留 2 小时），返回 {name, url}。
     */
    public static Map<String, Object> uploadStringToCacheFile(String fileName, String content) {
        // Content is encoded as UTF-8 and kept for 7200 seconds, which is 2 hours.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl(fileName, new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), 7200);
        Map<String, Object> map = new HashMap<>();
        map.put("name", fileName);
        map.put("url", url);
        return map;
    }

    /**
     * 保存文件，返回带 id 与地址的文件信息；不支持的文件类型（按扩展名）为 null
     */
    public static FileInfo save(FileInfo fileInfo) {
        String name = fileInfo.getName() == null ? "" : fileInfo.getName().toLowerCase();
        // The extension is the lower-cased text after the last dot, and a name without a dot is
        // compared whole: "README" is rejected, while "Report.PDF" is accepted as pdf.
        if (!SUPPORTED_TYPES.contains(name.substring(name.lastIndexOf('.') + 1))) {
            return null;
        }
        DynamicObject file = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        // The id is generated before saving so that it can be part of the storage path.
        file.set("id", kd.bos.id.ID.genLongId());
        if (fileInfo.getInputStream() != null) {
            String rawName = fileInfo.getName();
            // Any directory part, with either kind of slash, is stripped, so "dir\x.txt" is stored
            // as x.txt under gai/agent/ followed by the id.
            String baseName = rawName.substring(Math.max(rawName.lastIndexOf('/'), rawName.lastIndexOf('\\')) + 1);
            String path = "gai/agent/" + file.getPkValue() + "/" + baseName;
            // The stream is read fully into memory and closed here; an I/O failure is rethrown
            // unchecked, and nothing is written to gai_file.
            try (InputStream in = fileInfo.getInputStream()) {
                FileServiceFactory.getAttachmentFileService().upload(path, IOUtils.toByteArray(in));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            fileInfo.setFileUrl(path);
        }
        // Without an uploaded stream, the file url given by the caller is kept, and realUrl falls
        // back to the file url when it is unset.
        if (fileInfo.getRealUrl() == null) {
            fileInfo.setRealUrl(fileInfo.getFileUrl());
        }
        fileInfo.setCreateTime(new Date());
        file.set("name", fileInfo.getName());
        file.set("filetype", fileInfo.getFileType());
        file.set("filesize", fileInfo.getFileSize());
        file.set("fileurl", fileInfo.getFileUrl());
        file.set("createtime", fileInfo.getCreateTime());
        SaveServiceHelper.save(new DynamicObject[]{file});
        fileInfo.setId((Long) file.getPkValue());
        return fileInfo;
    }

    /**
     * 按 id 取文件的名称、创建时间与地址；没有时为 null
     */
    public static FileInfo queryFileUrl(long fileId, boolean preview) {
        DynamicObject file = BusinessDataServiceHelper.loadSingle(fileId, ENTITY);
        if (file == null) {
            return null;
        }
        FileInfo fileInfo = new FileInfo();
        fileInfo.setId(fileId);
        fileInfo.setName(file.getString("name"));
        fileInfo.setFileType(file.getString("filetype"));
        fileInfo.setFileSize(file.getLong("filesize"));
        // The stored path is returned as the file url without being turned into a download
        // address.
        fileInfo.setFileUrl(file.getString("fileurl"));
        fileInfo.setCreateTime(file.getDate("createtime"));
        return fileInfo;
    }

    /**
     * 对话中的图片标记 [gaiimg]地址[/gaiimg] 换成 Markdown 图片。
     */
    public static String replaceGaiimg2MarkdownPic(String markdown) {
        // The non-greedy group stops at the nearest closing tag, so two markers on one line become
        // two separate images; for example, [gaiimg]a.png[/gaiimg] becomes ![](a.png).
        return markdown == null ? null : markdown.replaceAll("\\[gaiimg](.*?)\\[/gaiimg]", "![]($1)");
    }
}
