/* Stand-in for the host class kd.bos.entity.cache.AppCache: in-process named caches (entries expire after their timeout). */
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.DistributeSessionlessCache;

public class AppCache {

    private static final Map<String, IAppCache> CACHES = new ConcurrentHashMap<>();

    public static IAppCache get(String name) {
        return CACHES.computeIfAbsent(name, n -> new IAppCache() {
            private final DistributeSessionlessCache store = new DistributeSessionlessCache();

            public void put(String key, Object value) {
                store.put(key, value);
            }

            public void put(String key, Object value, int timeoutSeconds) {
                store.put(key, value, timeoutSeconds);
            }

            @SuppressWarnings("unchecked")
            public <T> T get(String key, Class<T> type) {
                return (T) store.get(key);
            }

            public void remove(String key) {
                store.remove(key);
            }

            public void clear() {
                store.clear();
            }
        });
    }
}
