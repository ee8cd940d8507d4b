// Host platform stand-in: the attachment file service: files kept in memory by path.
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class FileService {
    private final Map<String, byte[]> files = new HashMap<>();

    public synchronized void upload(String path, byte[] data) {
        files.put(path, data);
    }

    /** Keeps the item's content under its path; gives the path. */
    public synchronized String upload(FileItem item) {
        try {
            upload(item.getPath(), item.getInputStream().readAllBytes());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return item.getPath();
    }

    public synchronized InputStream getInputStream(String path) {
        byte[] data = files.get(path);
        return data == null ? null : new ByteArrayInputStream(data);
    }

    public synchronized long getFileSize(String path) {
        byte[] data = files.get(path);
        return data == null ? 0L : data.length;
    }

    public synchronized void delete(String path) {
        files.remove(path);
    }

    synchronized void clear() {
        files.clear();
    }
}
