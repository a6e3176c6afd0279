// Stand-in for the hosting platform's transactions: the in-memory store has no undo, a rollback changes nothing.
package kd.bos.db.tx;

public class TX {

    private TX() {
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
