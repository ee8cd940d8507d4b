// Host platform stand-in: an attachment field, stored in a table of its own.
package kd.bos.mservice.svc.attach;

public interface IAttachmentField {
    String getTableName();
}
