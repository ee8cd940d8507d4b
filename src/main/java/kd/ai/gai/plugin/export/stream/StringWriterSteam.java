/*
 * Streams the writer's content once as UTF-8. The snapshot is taken when the first block is read,
 * so text written before then is included and text written afterwards is not.
 */
package kd.ai.gai.plugin.export.stream;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

public class StringWriterSteam extends ExportFileStream{

    private final String fileName;
    private final StringWriter writer;

    public StringWriterSteam(String fileName,StringWriter stringWriter){
        this.fileName = fileName;
        this.writer = stringWriter;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    private boolean read = false;
    @Override
    public boolean hasNext() {
        return !read;
    }

    @Override
    public byte[] readBlock() {
        if(read){
            return new byte[]{};
        }
        byte[] content = writer.toString().getBytes(StandardCharsets.UTF_8);
        read = true;
        return content;
    }
}
