/*
 * Emits a fixed string as a single UTF-8 block. After one readBlock, hasNext is false and further
 * calls return an empty array, so read then reports the end of the stream.
 */
package kd.ai.gai.plugin.export.stream;

import java.nio.charset.StandardCharsets;

/**
 * 文本文件
 */
public class TextFileSteam extends ExportFileStream{
    private final String fileName;
    private final String content;
    public TextFileSteam(String fileName,String content){
        this.fileName = fileName;
        this.content = content;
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
        byte[] content = this.content.getBytes(StandardCharsets.UTF_8);
        read = true;
        return content;
    }
}
