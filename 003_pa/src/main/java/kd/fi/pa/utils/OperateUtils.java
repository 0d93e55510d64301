/*
 * Adds every field of an entity to the field keys an operation prepares, and uses the per-thread
 * cache to skip repeat additions. addAllFields reads the operation key from the operation metadata
 * and builds a cache key from the entity name and that key. It then compares the cached field
 * count with the current one to decide whether to add the fields again.
 */
package kd.fi.pa.utils;

import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class OperateUtils {
    /**
     * Returns the "key" entry of the metadata, or null when the metadata is null or the key is
     * blank.
     */
    private static String getOperateKey(Map<String, Object> operateMeta) {
        String operateKey = null;
        if (operateMeta != null) {
            operateKey = (String) operateMeta.get("key");
            if (StringUtils.isNotBlank(operateKey)) {
                return operateKey;
            }
        }
        return null;
    }

    public static void addAllFields(PreparePropertysEventArgs e, final MainEntityType billEntityType,
        Map<String, Object> operateMeta) {
        if (billEntityType != null) {
            String operateKey = getOperateKey(operateMeta);
            // A null operation key is formatted as the text "null"; the width 1 in each format
            // pads nothing.
            String cacheKey = String.format("%1s%2s", billEntityType.getName(), operateKey);
            final int fieldCount = e.getFieldKeys().size();
            // Fields are added when there is no operation key, no cached count, or the cached
            // count exceeds the current count. With a cached 40 and a current 12 they are added
            // again; with a cached 40 and a current 45 they are skipped.
            if (operateKey == null || ThreadCache.get(cacheKey) == null || Integer
                .parseInt(ThreadCache.get(cacheKey).toString()) > fieldCount) {
                List<String> fields = e.getFieldKeys();
                fields.addAll(billEntityType.getAllFields().keySet());
                // Caches the size after adding, which later calls on this thread compare against.
                ThreadCache.put(cacheKey, fields.size());
            }
        }
    }
}
