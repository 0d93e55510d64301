/* Stand-in for the host class kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType: the type of a DynamicObject. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.NotSerializableException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.host.Meta;

public class DynamicObjectType implements IDataEntityType, Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    protected String name;
    protected String alias;
    protected IDataEntityType parent;
    protected DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    protected IDataEntityProperty primaryKey;
    protected LocaleString displayName;

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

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

    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    public ISimpleProperty getPrimaryKey() {
        return (ISimpleProperty) primaryKey;
    }

    public boolean isDbIgnore() {
        return false;
    }

    public void setPrimaryKey(IDataEntityProperty primaryKey) {
        this.primaryKey = primaryKey;
    }

    public void addProperty(DynamicProperty property) {
        property.setParent(this);
        property.setOrdinal(properties.size());
        properties.add(property);
    }

    /** A new object of this type with its default values. */
    public kd.bos.dataentity.entity.DynamicObject createInstance() {
        return new kd.bos.dataentity.entity.DynamicObject(this);
    }

    /**
     * A deep copy: every property and every entry (row) type is copied, so properties added to the copy or to its
     * entries leave this type unchanged.
     */
    @Override
    public DynamicObjectType clone() throws CloneNotSupportedException {
        DynamicObjectType copy = (DynamicObjectType) super.clone();
        copy.properties = new DataEntityPropertyCollection();
        for (IDataEntityProperty p : properties) {
            DynamicProperty q = ((DynamicProperty) p).clone();
            if (q instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) q).getItemType() != null) {
                DynamicObjectType item = ((DynamicCollectionProperty) q).getItemType().clone();
                item.setParent(copy);
                ((DynamicCollectionProperty) q).setItemType(item);
            }
            q.setParent(copy);
            copy.properties.add(q);
            if (p == primaryKey) {
                copy.primaryKey = q;
            }
        }
        return copy;
    }

    /**
     * Written as a reference (entity number and the property path down to this type) and read back as the same
     * type from the metadata, so serialized data objects keep their types.
     */
    protected Object writeReplace() throws ObjectStreamException {
        List<String> path = Meta.pathOf(this);
        if (path == null) {
            throw new NotSerializableException("type " + name + " does not come from metadata");
        }
        return new Ref(path);
    }

    private static final class Ref implements Serializable {

        private static final long serialVersionUID = 1L;
        private final ArrayList<String> path;

        Ref(List<String> path) {
            this.path = new ArrayList<>(path);
        }

        private Object readResolve() {
            return Meta.typeAt(path);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
