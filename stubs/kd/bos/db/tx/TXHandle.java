// Stand-in for the hosting platform's transaction handle: the in-memory store has no undo, markRollback changes nothing.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    public void markRollback() {
    }

    @Override
    public void close() {
    }
}
