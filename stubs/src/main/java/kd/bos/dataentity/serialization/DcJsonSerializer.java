/*
 * Stand-in for the host class kd.bos.dataentity.serialization.DcJsonSerializer: a DynamicObject as JSON (fastjson) and
 * back. Each property is written under its name: entries and multi-basedata as arrays of rows, a reference as the
 * referenced id (the object is loaded again on use), dates as milliseconds.
 */
package kd.bos.dataentity.serialization;

import java.math.BigDecimal;
import java.util.Date;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DcJsonSerializer {

    private final DynamicObjectSerializationBinder binder;

    public DcJsonSerializer(DynamicObjectSerializationBinder binder) {
        this.binder = binder;
    }

    public String serializeToString(Object dataEntity, Object option) {
        return JSON.toJSONString(write((DynamicObject) dataEntity), SerializerFeature.WriteBigDecimalAsPlain);
    }

    public Object deserializeFromString(String json, Object option) {
        return read(JSON.parseObject(json), binder.getType());
    }

    private static JSONObject write(DynamicObject obj) {
        JSONObject json = new JSONObject(true);
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            String name = p.getName();
            if (p instanceof DynamicCollectionProperty) {
                JSONArray rows = new JSONArray();
                for (DynamicObject row : obj.getDynamicObjectCollection(name)) {
                    rows.add(write(row));
                }
                json.put(name, rows);
            } else if (p instanceof DynamicComplexProperty) {
                Object id = obj.get(name + "_id");
                json.put(name, id == null || Long.valueOf(0L).equals(id) ? null : id);
            } else {
                Object v = obj.get(name);
                json.put(name, v instanceof Date ? (Object) ((Date) v).getTime() : v instanceof LocaleString ? ((LocaleString) v).getLocaleValue() : v);
            }
        }
        return json;
    }

    private static DynamicObject read(JSONObject json, DynamicObjectType type) {
        DynamicObject obj = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            String name = p.getName();
            if (!json.containsKey(name)) {
                continue;
            }
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(name);
                JSONArray array = json.getJSONArray(name);
                for (int i = 0; i < array.size(); i++) {
                    rows.add(read(array.getJSONObject(i), ((DynamicCollectionProperty) p).getItemType()));
                }
            } else if (p instanceof DynamicComplexProperty) {
                obj.set(name, json.get(name));
            } else {
                obj.set(name, value(p.getPropertyType(), json.get(name)));
            }
        }
        return obj;
    }

    private static Object value(Class<?> type, Object v) {
        if (v == null) {
            return null;
        }
        if (Date.class.isAssignableFrom(type)) {
            return new Date(((Number) v).longValue());
        }
        if (type == BigDecimal.class) {
            return new BigDecimal(v.toString());
        }
        if (type == Long.class) {
            return ((Number) v).longValue();
        }
        if (type == Integer.class) {
            return ((Number) v).intValue();
        }
        if (LocaleString.class.isAssignableFrom(type)) {
            return new OrmLocaleValue(v.toString());
        }
        return v;
    }
}
