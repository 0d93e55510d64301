/*
 * Stores values in one distributed sessionless cache as JSON strings under keys prefixed with the
 * current request's account id. put serialises the value before writing it, get deserialises the
 * stored text into the requested class, and expireAfter sets a timeout on the prefixed key. Each
 * call reads the account id from RequestContext, so a request context must be present.
 */
package kd.fi.pa.common.cache;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;

public class DistributeCacheUtil {

    // dc cache
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache(IDataCacheModule.PA.name(), new DistributeCacheHAPolicy(true, true));

    // multi acct, so make a prefix
    private static String getAcctId() {
        String acctId = new StringBuilder(64).append(RequestContext.get().getAccountId()).toString();
        // An empty account id stops the cache operation with a localised runtime error.
        if (acctId == null || acctId.length() == 0) {
            throw new RuntimeException(
                    ResManager.loadKDString("当前数据中心为空。", "PAUtil_1", "fi-pa-common", new Object[0]));
        }
        return acctId;
    }

    public static void put(String key, Object value, int timeoutSeconds) {
        String valJson = SerializationUtils.toJsonString(value);
        // The account id is joined to the key with no separator, so account "100" and key "A1"
        // give the cache key "100A1".
        cache.put(getAcctId() + key, valJson, timeoutSeconds);
    }

    public static <T> T get(String k, Class<T> clazz) {
        String json = (String) cache.get(getAcctId() + k);
        // A missing or empty entry returns null instead of being deserialised.
        return json == null || json.isEmpty() ? null
                : SerializationUtils.fromJsonString(json, clazz);
    }

    public static void expireAfter(String key, int timoutSeconds) {
        cache.expireAfter(getAcctId() + key, timoutSeconds);
    }

}
