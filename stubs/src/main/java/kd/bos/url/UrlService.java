// Host platform stand-in: the URLs under which the file service serves attachments.
package kd.bos.url;

import kd.bos.context.RequestContext;

public class UrlService {
    public static String getAttachmentFullUrl(String path) {
        return RequestContext.get().getClientFullContextPath() + "attachment/download.do?path=" + path;
    }

    public static String getAttachmentDownloadUrl(String path) {
        return getAttachmentFullUrl(path);
    }
}
