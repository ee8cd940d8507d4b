// Host platform stand-in: the cache factory: its temp-file cache.
package kd.bos.cache;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return TempFileCacheDownloadable.INSTANCE;
    }
}
