// Host platform stand-in: gives the attachment file service of the session and the image file service.
package kd.bos.fileservice;

public class FileServiceFactory {
    private static FileService attachments = new FileService();
    private static final FileService IMAGES = new FileService();

    public static FileService getImageFileService() {
        return IMAGES;
    }

    public static FileService getAttachmentFileService() {
        return attachments;
    }

    /** A new session: no files. */
    public static void reset() {
        attachments = new FileService();
    }
}
