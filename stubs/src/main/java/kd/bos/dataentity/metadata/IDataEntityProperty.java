/* Stand-in for the host interface kd.bos.dataentity.metadata.IDataEntityProperty: one property of an entity type. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty extends IMetadata {

    String getName();

    /** The column that stores the property ("" when it is not stored in its owner's table). */
    String getAlias();

    Class<?> getPropertyType();

    IDataEntityType getParent();

    LocaleString getDisplayName();

    /** Whether the property has no value on the object: null, blank text or an empty collection. */
    default boolean isEmpty(Object dataEntity) {
        Object v = getValue(dataEntity);
        return v == null || v.toString().trim().isEmpty() || v instanceof java.util.Collection && ((java.util.Collection<?>) v).isEmpty();
    }

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);

    boolean isDbIgnore();

    int getOrdinal();

    /** The java.sql.Types code of the stored value. */
    int getDbType();
}
