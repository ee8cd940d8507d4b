// Host platform stand-in: gives the attachment file service of the session and the image file service.
package kd.bos.fileservice;

public class FileServiceFactory {
    private static final FileService ATTACHMENTS = new FileService();
    private static final FileService IMAGES = new FileService();

    public static FileService getImageFileService() {
        return IMAGES;
    }

    public static FileService getAttachmentFileService() {
        return ATTACHMENTS;
    }

    /** A new session: no files (in the same service, which callers may keep). */
    public static void reset() {
        ATTACHMENTS.clear();
    }
}
