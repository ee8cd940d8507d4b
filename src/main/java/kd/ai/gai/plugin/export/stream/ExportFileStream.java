/*
 * Turns block-producing exports into a byte-at-a-time InputStream. Subclasses supply hasNext and
 * readBlock, and read drains the buffered block before asking for the next one.
 */
package kd.ai.gai.plugin.export.stream;

import java.io.IOException;
import java.io.InputStream;

public abstract  class ExportFileStream extends InputStream {

    /**
     * 文件路径
     */
    public abstract  String getFileName();

    /**
     * 是否有更多数据
     */
    public abstract boolean hasNext() ;

    /**
     * 读取限定长度的内容
     */
    public abstract byte[] readBlock();

    /**
     * 使用内存缓冲，减少io操作
     */
    byte[] leftBytes = new byte[]{};
    int pos = 0;

    @Override
    public int read() throws IOException {

        if (pos < leftBytes.length) {
            return leftBytes[pos++] & 0xFF;
        }

        if (hasNext()) {
            leftBytes = readBlock();
            pos = 0;
            // An empty block ends the stream with -1, even if hasNext is still true.
            if (leftBytes.length > 0) {
                return leftBytes[pos++] & 0xFF;
            }
        }
        return -1;
    }
}
