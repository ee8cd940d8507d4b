// Host platform stand-in: the high-availability policy of a distributed cache (one store here: not acted on).
package kd.bos.cache;

public class DistributeCacheHAPolicy {
    public DistributeCacheHAPolicy(boolean ha, boolean writeThrough) {
    }
}
