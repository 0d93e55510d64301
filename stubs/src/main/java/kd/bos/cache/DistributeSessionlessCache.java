/* Stand-in for the host class kd.bos.cache.DistributeSessionlessCache: an in-process key/value cache whose entries expire after their timeout. */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {

    private final Map<String, Object[]> entries = new ConcurrentHashMap<>();

    public void put(String key, Object value) {
        entries.put(key, new Object[]{value, Long.MAX_VALUE});
    }

    public void put(String key, Object value, int timeoutSeconds) {
        entries.put(key, new Object[]{value, System.currentTimeMillis() + timeoutSeconds * 1000L});
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        Object[] e = entries.get(key);
        if (e == null) {
            return null;
        }
        if ((Long) e[1] < System.currentTimeMillis()) {
            entries.remove(key);
            return null;
        }
        return (T) e[0];
    }

    /** Lets an entry expire the given number of seconds from now. */
    public void expireAfter(String key, int timeoutSeconds) {
        Object[] e = entries.get(key);
        if (e != null) {
            e[1] = System.currentTimeMillis() + timeoutSeconds * 1000L;
        }
    }

    public void remove(String key) {
        entries.remove(key);
    }

    public void clear() {
        entries.clear();
    }
}
