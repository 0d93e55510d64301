/*
 * Stand-in for the host class kd.bos.dataentity.serialization.SerializationUtils: JSON through fastjson, binary through
 * Java serialization. A data object (or a collection of them) is written as its property values by name.
 */
package kd.bos.dataentity.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.util.Base64;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.ValueFilter;

public class SerializationUtils {

    /** A whole BigDecimal is written with a decimal point, so that it reads back as a BigDecimal, not a Long. */
    public static String toJsonString(Object obj) {
        return JSON.toJSONString(values(obj), (ValueFilter) (o, k, v) ->
                v instanceof BigDecimal && ((BigDecimal) v).scale() <= 0 ? ((BigDecimal) v).setScale(1) : v);
    }

    private static Object values(Object obj) {
        if (obj instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
            List<Object> rows = new java.util.ArrayList<>();
            ((List<?>) obj).forEach(row -> rows.add(values(row)));
            return rows;
        }
        if (obj instanceof kd.bos.dataentity.entity.DynamicObject) {
            kd.bos.dataentity.entity.DynamicObject o = (kd.bos.dataentity.entity.DynamicObject) obj;
            java.util.Map<String, Object> map = new java.util.LinkedHashMap<>();
            o.getDynamicObjectType().getProperties().forEach(p -> map.put(p.getName(), values(o.get(p.getName()))));
            return map;
        }
        return obj;
    }

    /** Into a plain Map, whole numbers come back as Long (as the host reads ids and counts). */
    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String json, Class<T> type) {
        return type == java.util.Map.class ? (T) longs(JSON.parseObject(json, type)) : JSON.parseObject(json, type);
    }

    @SuppressWarnings("unchecked")
    private static Object longs(Object value) {
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        } else if (value instanceof java.util.Map) {
            ((java.util.Map<Object, Object>) value).replaceAll((k, v) -> longs(v));
        } else if (value instanceof List) {
            ((List<Object>) value).replaceAll(SerializationUtils::longs);
        }
        return value;
    }

    /** The element type may be a raw class (Map.class) of a parameterized element type. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> fromJsonStringToList(String json, Class<? super T> type) {
        return (List<T>) JSON.parseArray(json, type);
    }

    public static byte[] toByte(Object obj) {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream(); ObjectOutputStream oos = new ObjectOutputStream(out)) {
            oos.writeObject(obj);
            oos.flush();
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Object fromByte(byte[] bytes) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String serializeToBase64(Object obj) {
        return Base64.getEncoder().encodeToString(toByte(obj));
    }

    public static Object deSerializeFromBase64(String text) {
        return fromByte(Base64.getDecoder().decode(text));
    }
}
