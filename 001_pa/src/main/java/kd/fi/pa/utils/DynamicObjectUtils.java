/*
 * Maps each property of a dynamic object collection's type by property name. A null collection or
 * type yields an empty map. Collectors.toMap throws IllegalStateException if two properties share
 * a name.
 */
package kd.fi.pa.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class DynamicObjectUtils {

    public static Map<String, IDataEntityProperty> parseDynamicProperty(DynamicObjectCollection collection) {
        if (collection == null) {
            return new HashMap<>(0);
        }
        DynamicObjectType dyObjectType = collection.getDynamicObjectType();
        return parseDynamicProperty(dyObjectType);
    }

    private static Map<String, IDataEntityProperty> parseDynamicProperty(DynamicObjectType dyObjectType) {
        if (dyObjectType == null) {
            return new HashMap<>(0);
        }

        return dyObjectType.getProperties().stream().collect(Collectors.toMap(IMetadata::getName, o -> o));
    }
}
