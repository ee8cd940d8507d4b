// Host platform stand-in: a listener of an attachment panel.
package kd.bos.form.control.events;

public interface UploadListener {
    default void upload(UploadEvent e) {
    }

    default void afterUpload(UploadEvent e) {
    }

    default void afterRemove(UploadEvent e) {
    }
}
