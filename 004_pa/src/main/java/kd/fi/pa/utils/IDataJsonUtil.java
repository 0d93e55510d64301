package kd.fi.pa.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

/**
 * JSON helpers for id lists kept in page caches.
 */
public class IDataJsonUtil {

    private IDataJsonUtil() {
    }

    public static String toJSONString(Object object) {
        return JSON.toJSONString(object);
    }

    /**
     * Parses a JSON array; whole numbers always come back as Long, so ids written as small numbers
     * read back the same as large ones (plain parsing would give Integer for them).
     */
    public static JSONArray parseArray(String text) {
        JSONArray array = JSON.parseArray(text);
        if (array != null) {
            // Only top-level elements are widened: "[1, 12345678901]" gives [1L, 12345678901L],
            // but Integers inside nested arrays or objects stay Integer.
            array.replaceAll(e -> e instanceof Integer ? Long.valueOf((Integer) e) : e);
        }
        return array;
    }
}
