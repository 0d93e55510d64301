/* Stand-in for the host class kd.bos.data.BusinessDataReader: loads objects of a type through the ORM stand-in. */
package kd.bos.data;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BusinessDataReader {

    /** The objects with these keys, by key. */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return BusinessDataServiceHelper.loadFromCache(pks, type);
    }

    /** Reads every reference of the objects now. */
    public static void loadRefence(Object[] objects, IDataEntityType type) {
        BusinessDataServiceHelper.loadRefence(objects, type);
    }
}
