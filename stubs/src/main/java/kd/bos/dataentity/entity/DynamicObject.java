/*
 * Stand-in for the host class kd.bos.dataentity.entity.DynamicObject: one data object of a DynamicObjectType.
 * A reference (basedata) value is kept as the referenced object, or as its id until the object is first read;
 * "field_id" reads or sets the referenced id. Dotted paths ("org.number") walk references.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.host.AlgoSupport;
import kd.bos.host.Orm;

public class DynamicObject extends DataEntityBase {

    private DynamicObjectType dynamicObjectType;
    private final Map<String, Object> values = new HashMap<>();
    private final Map<String, Object> refIds = new HashMap<>();
    private Object parent;
    private final DataEntityState dataEntityState = new DataEntityState();

    public DynamicObject() {
    }

    public DynamicObject(DynamicObjectType dynamicObjectType) {
        this.dynamicObjectType = dynamicObjectType;
        if (dynamicObjectType != null) {
            for (IDataEntityProperty p : dynamicObjectType.getProperties()) {
                if (p instanceof DynamicProperty && !(p instanceof DynamicCollectionProperty)) {
                    Object def = ((DynamicProperty) p).getDefaultValue();
                    if (def != null) {
                        (p instanceof BasedataProp && !(def instanceof DynamicObject) ? refIds : values).put(p.getName(), def);
                    }
                }
            }
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return dynamicObjectType;
    }

    public DynamicObjectType getDataEntityType() {
        return dynamicObjectType;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    public Object getPkValue() {
        if (dynamicObjectType != null && dynamicObjectType.getPrimaryKey() != null) {
            return get(dynamicObjectType.getPrimaryKey().getName());
        }
        return values.get("id");
    }

    public boolean containsProperty(String name) {
        return dynamicObjectType != null && dynamicObjectType.getProperty(name) != null;
    }

    /** The property's own spelling of a name (names are matched ignoring case). */
    private String canonical(String name) {
        IDataEntityProperty p = prop(name);
        return p == null ? name : p.getName();
    }

    private IDataEntityProperty prop(String name) {
        return dynamicObjectType == null ? null : dynamicObjectType.getProperty(name);
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public Object get(int index) {
        return get(dynamicObjectType.getProperties().get(index).getName());
    }

    /** Whether the name is "<reference>_id": undeclared, or the reference's declared id property. */
    private boolean refIdName(String name) {
        IDataEntityProperty p = prop(name);
        return name.endsWith("_id") && (p == null || p instanceof kd.bos.entity.property.PKFieldProp
                && ((kd.bos.entity.property.PKFieldProp) p).isRefId()) && prop(name.substring(0, name.length() - 3)) instanceof BasedataProp;
    }

    public Object get(String name) {
        name = canonical(name);
        if (values.containsKey(name) && !(prop(name) instanceof BasedataProp) && !refIdName(name)) {
            return values.get(name);
        }
        IDataEntityProperty p = prop(name);
        if (p instanceof BasedataProp) {
            Object v = values.get(name);
            if (v == null && refIds.get(name) != null) {
                v = Orm.loadReference(((BasedataProp) p).getBaseEntityId(), refIds.get(name));
                values.put(name, v);
            }
            return v;
        }
        if (p instanceof DynamicCollectionProperty) {
            DynamicObjectType itemType = ((DynamicCollectionProperty) p).getItemType();
            DynamicObjectCollection rows = p instanceof MulBasedataProp
                    ? new MulBasedataDynamicObjectCollection(itemType, this) : new DynamicObjectCollection(itemType, this);
            values.put(name, rows);
            return rows;
        }
        if (refIdName(name)) {
            String ref = name.substring(0, name.length() - 3);
            Object v = values.get(ref);
            if (v instanceof DynamicObject) {
                return ((DynamicObject) v).getPkValue();
            }
            Object id = refIds.get(ref);
            return id == null ? 0L : id;
        }
        int dot = name.indexOf('.');
        if (p == null && dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
            return null;
        }
        return values.get(name);
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public void set(int index, Object value) {
        set(dynamicObjectType.getProperties().get(index).getName(), value);
    }

    public void set(String name, Object value) {
        name = canonical(name);
        IDataEntityProperty p = prop(name);
        if (refIdName(name)) {
            String ref = name.substring(0, name.length() - 3);
            values.remove(ref);
            refIds.put(ref, value);
            return;
        }
        if (p instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            values.remove(name);
            refIds.put(name, value);
            return;
        }
        if (p instanceof BasedataProp) {
            refIds.remove(name);
        }
        if (value instanceof DynamicObjectCollection && p instanceof DynamicCollectionProperty) {
            DynamicObjectCollection rows = (DynamicObjectCollection) get(name);
            if (rows != value) {
                rows.clear();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(row);
                }
            }
            return;
        }
        if (p instanceof kd.bos.entity.property.BooleanProp && value instanceof String) {
            value = AlgoSupport.toBoolean(value);
        }
        if (p instanceof MuliLangTextProp && !(value instanceof OrmLocaleValue)) {
            value = new OrmLocaleValue(value == null ? null : value.toString());
        }
        values.put(name, value);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        return String.valueOf(v);
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof LocaleString ? (LocaleString) v : new LocaleString(v == null ? null : String.valueOf(v));
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(AlgoSupport.toBoolean(get(name)));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return v.toString().isEmpty() ? BigDecimal.ZERO : new BigDecimal(v.toString());
    }

    public Date getDate(String name) {
        Object v = get(name);
        if (v instanceof java.time.LocalDateTime) {
            return java.sql.Timestamp.valueOf((java.time.LocalDateTime) v);
        }
        return (Date) v;
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : Long.parseLong(s);
    }

    /** The id of a reference field without loading the referenced object. */
    public Object getRefId(String name) {
        Object v = values.get(name);
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        return refIds.get(name);
    }

    @Override
    public String toString() {
        return (dynamicObjectType == null ? "?" : dynamicObjectType.getName()) + values;
    }
}
