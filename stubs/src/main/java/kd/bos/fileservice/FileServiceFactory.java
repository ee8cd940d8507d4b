// Host platform stand-in: gives the attachment file service of the session.
package kd.bos.fileservice;

public class FileServiceFactory {
    private static FileService attachments = new FileService();

    public static FileService getAttachmentFileService() {
        return attachments;
    }

    /** A new session: no files. */
    public static void reset() {
        attachments = new FileService();
    }
}
