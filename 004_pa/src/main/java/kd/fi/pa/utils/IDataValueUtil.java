package kd.fi.pa.utils;

import java.util.Date;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.fi.pa.enums.DataValueTypeEnum;

/**
 * 字段值类型工具
 */
public class IDataValueUtil {

    private IDataValueUtil() {
    }

    /**
     * Value type of an entity field as the rule field lists store it: a base data reference is
     * BaseProp, a date or time is Date, a whole number (such as a long key) is Int, anything else
     * (text, decimals, booleans, string keys) is String.
     */
    public static DataValueTypeEnum getDataType(IDataEntityProperty property) {
        // Checked before the property type, so a base data reference is BaseProp whatever its key
        // type.
        if (property instanceof BasedataProp) {
            return DataValueTypeEnum.BaseProp;
        }
        Class<?> type = property.getPropertyType();
        // A field without a known type is treated as text.
        if (type == null) {
            return DataValueTypeEnum.String;
        }
        // isAssignableFrom also counts subclasses of Date, such as java.sql.Timestamp.
        if (Date.class.isAssignableFrom(type)) {
            return DataValueTypeEnum.Date;
        }
        // BigDecimal, Boolean and String keys fall through to String.
        if (type == Long.class || type == long.class || type == Integer.class || type == int.class
                || type == Short.class || type == short.class) {
            return DataValueTypeEnum.Int;
        }
        return DataValueTypeEnum.String;
    }
}
