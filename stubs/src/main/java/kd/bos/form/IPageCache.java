/* Stand-in for the host interface kd.bos.form.IPageCache: string values kept with one open form. */
package kd.bos.form;

import java.util.Map;

public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    void put(Map<String, String> values);

    void remove(String key);

    Map<String, String> getAll();

    String getPageId();

    /** Large values are kept like the others. */
    default void putBigObject(String key, String value) {
        put(key, value);
    }

    default String getBigObject(String key) {
        return get(key);
    }
}
