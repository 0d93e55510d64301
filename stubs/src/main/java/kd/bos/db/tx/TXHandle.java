/* Stand-in for the host class kd.bos.db.tx.TXHandle: a transaction scope; the stand-in database commits each statement, so a rollback mark changes nothing. */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    public void markRollback() {
    }

    @Override
    public void close() {
    }
}
