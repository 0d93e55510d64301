/* Stand-in for the host class kd.bos.algo.CacheHint: how long a cached data set is kept. */
package kd.bos.algo;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

public class CacheHint implements Serializable {
    private static final long serialVersionUID = 1L;

    private long timeoutMillis = TimeUnit.HOURS.toMillis(1);

    public static CacheHint getDefault() {
        return new CacheHint();
    }

    public void setTimeout(long timeout, TimeUnit unit) {
        this.timeoutMillis = unit.toMillis(timeout);
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }
}
