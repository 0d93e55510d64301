/* Stand-in for the host class kd.bos.xdb.sharding.config.ShardingConfig: the sharding of a table; the stand-in database shards nothing. */
package kd.bos.xdb.sharding.config;

public class ShardingConfig {

    public boolean isEnabled() {
        return false;
    }

    public String[] getShardingFields() {
        return new String[0];
    }
}
