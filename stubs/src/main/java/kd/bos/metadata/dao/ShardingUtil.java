// Host platform stand-in: horizontal table sharding; the store has no shards.
package kd.bos.metadata.dao;

import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityMetadata;

public class ShardingUtil {
    public static void ensureAdd2CurrentRuntimeShardingConfig(EntityMetadata metadata, Entity<?, ?> entity, String tableName, String trackParentTableName) {
    }
}
