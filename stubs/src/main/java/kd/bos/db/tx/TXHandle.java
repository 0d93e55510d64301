/* Stand-in for the host class kd.bos.db.tx.TXHandle: a transaction scope; the stand-in database commits each statement, so rollback is recorded only. */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
    }
}
