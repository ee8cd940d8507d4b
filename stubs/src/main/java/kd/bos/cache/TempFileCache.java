// Host platform stand-in: the temp-file cache that uploaded files are kept in.
package kd.bos.cache;

import java.io.InputStream;

public interface TempFileCache {
    /** Keeps a file and gives its download URL (with configKey and id parameters). */
    String saveAsUrl(String name, InputStream in, int timeoutSeconds);

    /** The content of a kept file by its URL, or null. */
    InputStream getInputStream(String url);

    void remove(String url);

    /** Packs the files of the URLs into one zip, each under the name it was kept with; gives the zip's URL. */
    String compress(String name, String[] urls, int timeoutSeconds);
}
