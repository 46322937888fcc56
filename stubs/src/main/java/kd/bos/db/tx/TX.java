/*
 * Stand-in for the host platform: transactions. required opens a handle; the store has no
 * rollback, the handle only records it.
 */
package kd.bos.db.tx;

public class TX {

    private TX() {
    }

    public static TXHandle required(String key) {
        return new TXHandle();
    }
}
