// Host platform stand-in: listens before files reach an attachment panel.
package kd.bos.form.control.events;

public interface BeforeAttachmentUploadListener {
    default void beforeAttachmentUpload(BeforeAttachmentUploadEvent e) {
    }
}
