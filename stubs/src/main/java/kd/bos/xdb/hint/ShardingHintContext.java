// Host platform stand-in: sharding hints of the statements run while it is open; the store has no shards.
package kd.bos.xdb.hint;

public class ShardingHintContext implements AutoCloseable {
    /**
     * The table name and conditions are ignored, and close does nothing, so no hint reaches any
     * statement.
     */
    public static ShardingHintContext createAndSet(String tableName, HintCondition[] conditions) {
        return new ShardingHintContext();
    }

    @Override
    public void close() {
    }
}
