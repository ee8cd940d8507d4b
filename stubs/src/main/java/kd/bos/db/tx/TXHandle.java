// Host platform stand-in: a transaction scope; the store runs every statement on its own.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    @Override
    public void close() {
    }
}
