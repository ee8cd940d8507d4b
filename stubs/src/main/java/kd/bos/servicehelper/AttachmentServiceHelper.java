// Host platform stand-in: moves an uploaded temporary file into the attachment file service.
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.fileservice.FileServiceFactory;

public class AttachmentServiceHelper {
    public static String saveTempToFileService(String tempUrl, String appId, String entity, Object pk, String name) {
        String path = "/" + appId + "/" + entity + "/" + pk + "/" + name;
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(tempUrl)) {
            if (in == null) {
                throw new IllegalArgumentException("临时文件不存在: " + tempUrl);
            }
            FileServiceFactory.getAttachmentFileService().upload(path, in.readAllBytes());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        CacheFactory.getCommonCacheFactory().getTempFileCache().remove(tempUrl);
        return path;
    }

    /** Moves the temp file to the attachment field's folder of the record. */
    public static String saveTempToFileService(String tempUrl, String entity, String attachKey, Object pk, String name, boolean rename) {
        return saveTempToFileService(tempUrl, entity, attachKey, pk, name);
    }
}
