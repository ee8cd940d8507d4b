// Host platform stand-in: the temp-file cache in memory: files by id, read back by configKey and id.
package kd.bos.cache.tempfile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.IOUtils;

import kd.bos.cache.TempFileCache;

public class TempFileCacheDownloadable implements TempFileCache {
    public static final TempFileCacheDownloadable INSTANCE = new TempFileCacheDownloadable();
    private static final String CONFIG_KEY = "tempfile";
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong();

    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        String id = String.valueOf(ids.incrementAndGet());
        try {
            files.put(id, IOUtils.toByteArray(in));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return "http://127.0.0.1/tempfile/download.do?configKey=" + CONFIG_KEY + "&id=" + id;
    }

    public InputStream getInputStream(String url) {
        byte[] data = files.get(url.substring(url.lastIndexOf("id=") + 3));
        return data == null ? null : new ByteArrayInputStream(data);
    }

    public void remove(String url) {
        files.remove(url.substring(url.lastIndexOf("id=") + 3));
    }

    public Content get(String configKey, String id) {
        byte[] data = CONFIG_KEY.equals(configKey) ? files.get(id) : null;
        return data == null ? null : new Content(data);
    }

    /** A kept file's content. */
    public static class Content {
        private final byte[] data;

        Content(byte[] data) {
            this.data = data;
        }

        public InputStream getInputStream() {
            return new ByteArrayInputStream(data);
        }
    }
}
