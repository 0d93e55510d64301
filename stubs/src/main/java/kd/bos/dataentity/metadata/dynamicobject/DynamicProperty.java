/* Stand-in for the host class kd.bos.dataentity.metadata.dynamicobject.DynamicProperty: a property of a DynamicObjectType. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty, Cloneable {

    protected String name;
    protected String alias;
    protected Class<?> propertyType = Object.class;
    protected IDataEntityType parent;
    protected LocaleString displayName;
    protected int ordinal;
    protected boolean dbIgnore;
    protected int features;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public Class<?> getPropertyType() {
        return propertyType;
    }

    public void setPropertyType(Class<?> propertyType) {
        this.propertyType = propertyType;
    }

    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public int getOrdinal() {
        return ordinal;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    public boolean isDbIgnore() {
        return dbIgnore;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    /** Feature flags (FeatureOption values). */
    public void setFeatures(int features) {
        this.features = features;
    }

    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(name);
    }

    public void setValue(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(name, value);
    }

    public int getDbType() {
        Class<?> t = propertyType;
        if (t == String.class || kd.bos.dataentity.entity.LocaleString.class.isAssignableFrom(t)) {
            return java.sql.Types.VARCHAR;
        }
        if (t == Integer.class) {
            return java.sql.Types.INTEGER;
        }
        if (t == java.math.BigDecimal.class) {
            return java.sql.Types.DECIMAL;
        }
        if (java.util.Date.class.isAssignableFrom(t)) {
            return java.sql.Types.TIMESTAMP;
        }
        if (t == Boolean.class) {
            return java.sql.Types.BOOLEAN;
        }
        return java.sql.Types.BIGINT;
    }

    /** The value a new object starts with. */
    public Object getDefaultValue() {
        return null;
    }

    /** A copy of the property (its settings shared), not yet in any type. */
    @Override
    public DynamicProperty clone() {
        try {
            return (DynamicProperty) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
