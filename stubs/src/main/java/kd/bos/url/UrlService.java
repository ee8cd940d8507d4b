// Host platform stand-in: the URLs under which the file service serves attachments.
package kd.bos.url;

import kd.bos.context.RequestContext;

public class UrlService {
    public static String getAttachmentFullUrl(String path) {
        return RequestContext.get().getClientFullContextPath() + "attachment/download.do?path=" + path;
    }

    /** The address of the service (its domain and context path). */
    public static String getDomainContextUrl() {
        return RequestContext.get().getClientFullContextPath();
    }

    public static String getImageFullUrl(String path) {
        return RequestContext.get().getClientFullContextPath() + "images/" + (path.startsWith("/") ? path.substring(1) : path);
    }

    public static String getAttachmentDownloadUrl(String path) {
        return getAttachmentFullUrl(path);
    }
}
