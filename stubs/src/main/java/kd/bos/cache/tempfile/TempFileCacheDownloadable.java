// Host platform stand-in: the temp-file cache in memory: files by id, read back by configKey and id,
// several of them packed into one zip; its URLs start with the request's client context path.
package kd.bos.cache.tempfile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

import kd.bos.cache.TempFileCache;

public class TempFileCacheDownloadable implements TempFileCache {
    public static final TempFileCacheDownloadable INSTANCE = new TempFileCacheDownloadable();
    private static final String CONFIG_KEY = "tempfile";
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, String> names = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong();

    /**
     * The timeout is ignored here, so kept files never expire, whereas the host's temp-file cache
     * drops a file once that many seconds have passed.
     */
    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        String id = String.valueOf(ids.incrementAndGet());
        try {
            files.put(id, IOUtils.toByteArray(in));
            names.put(id, name);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        String context = kd.bos.context.RequestContext.get().getClientFullContextPath();
        return context + (context.endsWith("/") ? "" : "/") + "tempfile/download.do?configKey=" + CONFIG_KEY + "&id=" + id;
    }

    public InputStream getInputStream(String url) {
        byte[] data = files.get(url.substring(url.lastIndexOf("id=") + 3));
        return data == null ? null : new ByteArrayInputStream(data);
    }

    public String compress(String name, String[] urls, int timeoutSeconds) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (String url : urls) {
                String id = url.substring(url.lastIndexOf("id=") + 3);
                zip.putNextEntry(new ZipEntry(names.get(id)));
                zip.write(files.get(id));
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return saveAsUrl(name, new ByteArrayInputStream(out.toByteArray()), timeoutSeconds);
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
