// Host platform stand-in: a list is about to export its rows; a plug-in may set column captions.
package kd.bos.form.events;

public class BeforeExportFileEvent extends ExportFileEvent {
    private static final long serialVersionUID = 1L;

    public BeforeExportFileEvent(Object source) {
        super(source);
    }
}
