/*
 * Stand-in for the host class kd.bos.servicehelper.BusinessDataServiceHelper: loads whole objects (with entries;
 * references are read when first used) through the ORM stand-in. A select list does not narrow the loaded
 * object; the "FromCache" forms read the database like the others.
 */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Meta;
import kd.bos.host.Orm;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityNumber) {
        return new DynamicObject(Meta.type(entityNumber));
    }

    public static DynamicObject loadSingle(Object pk, String entityNumber) {
        DynamicObject[] found = Orm.load(entityNumber, new Object[]{pk});
        if (found.length == 0) {
            throw new IllegalStateException("No " + entityNumber + " with id " + pk);
        }
        return found[0];
    }

    public static DynamicObject loadSingle(Object pk, String entityNumber, String selectFields) {
        return loadSingle(pk, entityNumber);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingle(String entityNumber, QFilter[] filters) {
        DynamicObject[] found = Orm.load(entityNumber, filters, null, 1);
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingle(String entityNumber, String selectFields, QFilter[] filters) {
        return loadSingle(entityNumber, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityNumber) {
        DynamicObject[] found = Orm.load(entityNumber, new Object[]{pk});
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityNumber, String selectFields) {
        return loadSingleFromCache(pk, entityNumber);
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return loadSingleFromCache(pk, type.getName());
    }

    public static DynamicObject loadSingleFromCache(String entityNumber, QFilter[] filters) {
        return loadSingle(entityNumber, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityNumber, String selectFields, QFilter[] filters) {
        return loadSingle(entityNumber, filters);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return Orm.load(type.getName(), pks);
    }

    public static DynamicObject[] load(String entityNumber, String selectFields, QFilter[] filters) {
        return Orm.load(entityNumber, filters, null, -1);
    }

    public static DynamicObject[] load(String entityNumber, String selectFields, QFilter[] filters, String orderBy) {
        return Orm.load(entityNumber, filters, orderBy, -1);
    }

    public static DynamicObject[] load(String entityNumber, String selectFields, QFilter[] filters, String orderBy, int top) {
        return Orm.load(entityNumber, filters, orderBy, top);
    }

    /** One page (pageIndex from 0) of the objects in order. */
    public static DynamicObject[] load(String entityNumber, String selectFields, QFilter[] filters, String orderBy, int pageIndex, int pageSize) {
        DynamicObject[] all = Orm.load(entityNumber, filters, orderBy, -1);
        int from = Math.min(all.length, pageIndex * pageSize);
        return java.util.Arrays.copyOfRange(all, from, Math.min(all.length, from + pageSize));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityNumber) {
        return byPk(Orm.load(entityNumber, pks));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return loadFromCache(pks, type.getName());
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityNumber, QFilter[] filters) {
        return byPk(Orm.load(entityNumber, filters, null, -1));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityNumber, String selectFields, QFilter[] filters) {
        return loadFromCache(entityNumber, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityNumber, String selectFields, QFilter[] filters, String orderBy) {
        return byPk(Orm.load(entityNumber, filters, orderBy, -1));
    }

    /** Reads every reference of the objects now rather than when first used. */
    public static void loadRefence(Object[] objects, IDataEntityType type) {
        for (Object o : objects) {
            DynamicObject obj = (DynamicObject) o;
            for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
                // The type argument is ignored here: each object's own type decides which
                // properties are read, whereas the platform reads the references that the given
                // type describes.
                obj.get(p.getName());
            }
        }
    }

    private static Map<Object, DynamicObject> byPk(DynamicObject[] objects) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : objects) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }
}
