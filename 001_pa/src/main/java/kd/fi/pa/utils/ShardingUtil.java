/*
 * Looks up the sharding config for an entity, using "t_" plus the entity number as the table name,
 * and reports whether sharding is enabled and which fields it shards on. A missing or disabled
 * config means the entity is not sharded and yields an empty field set.
 */
package kd.fi.pa.utils;

import java.util.HashSet;
import java.util.Set;

import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;

public final class ShardingUtil {

    public static boolean isShardingEntity(String entityNumber){
        ShardingConfig tableConfig = getShardingConfig(entityNumber);
        return tableConfig != null && tableConfig.isEnabled();
    }

    private static ShardingConfig getShardingConfig(String entityNumber){
        return XDBConfig.getShardingConfigProvider().getConfig("t_" + entityNumber);
    }

    public static Set<String> getShardingFields(String entityNumber){
        Set<String> shardingFieldSet = new HashSet(8);
        ShardingConfig tableConfig = getShardingConfig(entityNumber);
        if (tableConfig != null && tableConfig.isEnabled()) {
            String[] originShardingFields = tableConfig.getShardingFields();
            for(String field: originShardingFields){
                // The first character of each configured field name is dropped before it is added
                // to the set.
                shardingFieldSet.add(field.substring(1));
            }
        }
        return shardingFieldSet;
    }

}
