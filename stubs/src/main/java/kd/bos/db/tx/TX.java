// Host platform stand-in: transaction scopes over the store's connection: a required scope commits
// when closed (or rolls back when marked so); a not-supported scope runs every statement on its own.
package kd.bos.db.tx;

public class TX {
    public static TXHandle notSupported() {
        return new TXHandle();
    }

    /**
     * Inside a scope that is already running, this stub joins it instead of starting a new
     * transaction as the host does.
     */
    public static TXHandle requiresNew() {
        return new TXHandle("requiresNew");
    }

    public static TXHandle required(String name) {
        return new TXHandle(name);
    }
}
