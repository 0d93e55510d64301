/* Stand-in for the host class kd.bos.cache.DistributeCacheHAPolicy: availability options of a distributed cache (nothing to choose in process). */
package kd.bos.cache;

public class DistributeCacheHAPolicy {

    public DistributeCacheHAPolicy(boolean master, boolean slave) {
    }
}
