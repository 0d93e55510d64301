package kd.fi.pa.common.cache;

/**
 * String-keyed access to one cache module.
 */
public interface IDataCacheEntry {

    /**
     * Content is read back as text through getString.
     */
    void put(String key, Object content);

    /**
     * The value stored under key, as a String; null when absent.
     */
    String getString(String key);

    void remove(String key);
}
