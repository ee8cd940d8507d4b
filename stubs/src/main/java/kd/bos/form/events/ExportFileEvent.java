// Host platform stand-in: a list exported its rows to a file: the captions a plug-in set for columns and the file.
package kd.bos.form.events;

import java.io.File;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

public class ExportFileEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Map<String, String> customHeaderMap = new LinkedHashMap<>();
    private File file;

    public ExportFileEvent(Object source) {
        super(source);
    }

    public Map<String, String> getCustomHeaderMap() {
        return customHeaderMap;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }
}
