/* Stand-in for the host class kd.bos.xdb.XDBConfig: no table of the stand-in database is sharded, so there is no config. */
package kd.bos.xdb;

import kd.bos.xdb.sharding.config.ShardingConfig;

public class XDBConfig {

    public static Provider getShardingConfigProvider() {
        return table -> null;
    }

    /** Stand-in for the host's sharding config provider. */
    public interface Provider {
        ShardingConfig getConfig(String table);
    }
}
