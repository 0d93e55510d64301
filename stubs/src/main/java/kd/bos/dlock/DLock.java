/* Stand-in for the host class kd.bos.dlock.DLock: a named lock held in process; one holder per key at a time. */
package kd.bos.dlock;

import java.util.LinkedHashMap;
import java.util.Map;

public class DLock {

    /** Held locks by key. */
    private static final Map<String, DLock> HELD = new LinkedHashMap<>();

    private final String key;
    private final String description;

    private DLock(String key, String description) {
        this.key = key;
        this.description = description;
    }

    public static DLock create(String key, String description) {
        return new DLock(key, description);
    }

    /** Waits up to the given milliseconds for the key; true once this lock holds it. */
    public boolean tryLock(long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (HELD) {
            while (true) {
                DLock holder = HELD.get(key);
                if (holder == null || holder == this) {
                    HELD.put(key, this);
                    return true;
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    HELD.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
    }

    public void unlock() {
        synchronized (HELD) {
            if (HELD.remove(key, this)) {
                HELD.notifyAll();
            }
        }
    }

    /** Every held lock: key -> description. */
    public static Map<String, String> getAllLockInfo() {
        Map<String, String> info = new LinkedHashMap<>();
        synchronized (HELD) {
            HELD.forEach((k, lock) -> info.put(k, lock.description));
        }
        return info;
    }
}
