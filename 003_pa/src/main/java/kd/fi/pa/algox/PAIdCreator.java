/*
 * Hands out long ids one at a time from a batch fetched through DB.genGlobalLongIds. When the
 * current batch is used up it fetches a new batch of count ids, and getId runs under the instance
 * lock. The refill test compares pos with count, so each batch must hold at least count ids.
 */
package kd.fi.pa.algox;

import java.io.Serializable;

import kd.bos.db.DB;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class PAIdCreator implements Serializable {
    private static final long serialVersionUID = 8777081169507662714L;
    private static final int DEFAULT_COUNT = 10000;
    private long[] ids;
    private int pos = 0;

    private int count;

    public PAIdCreator() {
        this.count = DEFAULT_COUNT;
    }

    public PAIdCreator(int count) {
        this.count = count;
    }

    // region genId
    public Long getId() {
        synchronized (this) {
            if (ids == null || pos >= count) {
                ids = DB.genGlobalLongIds(count);
                pos = 0;
            }
            return ids[pos++];
        }
    }

    /**
     * Drops the current batch, so the next getId fetches a batch of the new size.
     */
    public void setCount(int count) {
        this.ids = null;
        this.pos = 0;
        this.count = count;
    }
    // endregion

}
