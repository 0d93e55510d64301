/* Stand-in for the host class kd.bos.cache.DistributeCacheHAPolicy: availability options of a distributed cache (nothing to choose in process). */
package kd.bos.cache;

public class DistributeCacheHAPolicy {

    private final boolean master;
    private final boolean slave;

    public DistributeCacheHAPolicy(boolean master, boolean slave) {
        this.master = master;
        this.slave = slave;
    }
}
