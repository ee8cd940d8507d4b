// Host platform stand-in: a transaction scope; a required one (not nested in another) commits its
// statements when closed unless it was marked for rollback.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import standin.Store;

public class TXHandle implements AutoCloseable {
    private final boolean outer;
    private boolean rollback;

    TXHandle() {
        outer = false;
    }

    TXHandle(String name) {
        Connection c = Store.connection();
        try {
            outer = c.getAutoCommit();
            if (outer) {
                c.setAutoCommit(false);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (!outer) {
            return;
        }
        Connection c = Store.connection();
        try {
            if (rollback) {
                c.rollback();
            } else {
                c.commit();
            }
            c.setAutoCommit(true);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
