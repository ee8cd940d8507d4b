// Host platform stand-in: the cache factory: its temp-file cache and the distributed cache.
package kd.bos.cache;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private static final DistributeSessionlessCache DISTRIBUTED = new DistributeSessionlessCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    /** The host's new session: the distributed cache starts empty. */
    public static void reset() {
        DistributeSessionlessCache.VALUES.clear();
    }

    public TempFileCache getTempFileCache() {
        return TempFileCacheDownloadable.INSTANCE;
    }

    /**
     * The region and policy arguments are ignored, so every region shares one map, whereas the
     * host's distributed cache keeps each region's keys apart.
     */
    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return DISTRIBUTED;
    }
}
