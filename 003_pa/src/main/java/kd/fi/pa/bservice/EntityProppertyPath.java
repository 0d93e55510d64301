/*
 * Names a field by a dotted path and a matching display path, prefixing entry and sub-entry names
 * for fields below the header. It also carries a set of property classes that isExclude tests
 * against. nextPath derives longer paths for fields of referenced entities.
 */
package kd.fi.pa.bservice;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.SubEntryType;

public class EntityProppertyPath {

    private final String name;

    private final String displayName;

    private final Set<Class<?>> excludes = new HashSet<>();

    /**
     * The sub-entry's own parent must be an entry, since it is cast to EntryType and any other
     * kind throws.
     */
    public EntityProppertyPath(IDataEntityProperty property) {
        if (property.getParent() instanceof SubEntryType) {
            SubEntryType parent = (SubEntryType) property.getParent();
            EntryType parentParent = (EntryType) parent.getParent();
            String subEntryPropertyName = parentParent.getName() + "." + parent.getName() + "." + property.getName();
            // 格式：分录.子分录.字段名称
            String subEntryPropertyDisplayName = parentParent.getDisplayName() + "." + parent.getDisplayName() + "." + property.getDisplayName();
            this.name = subEntryPropertyName;
            this.displayName = subEntryPropertyDisplayName;
        } else if (property.getParent() instanceof EntryType) {
            EntryType parent = (EntryType) property.getParent();
            String entryPropertyName = parent.getName() + "." + property.getName();
            // 格式：分录.字段名称
            String entryPropertyDisplayName = parent.getDisplayName() + "." + property.getDisplayName();
            this.name = entryPropertyName;
            this.displayName = entryPropertyDisplayName;
        } else {
            this.name = property.getName();
            // Concatenating with "" turns a null display name into the text "null".
            this.displayName = property.getDisplayName() + "";
        }
    }

    public EntityProppertyPath(String name, String displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Set<Class<?>> getExcludes() {
        return excludes;
    }

    /**
     * True when an excluded class equals or extends the property's class. If BasedataProp is
     * excluded, a plain BasedataProp matches, but a subclass of it does not.
     */
    public boolean isExclude(IDataEntityProperty property) {
        for (Class<?> exclude : excludes) {
            if (property.getClass().isAssignableFrom(exclude)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends the suffixes with no separator, and the new path starts with an empty exclude set.
     */
    public EntityProppertyPath nextPath(String endfixName, String endfixDisplay) {
        return new EntityProppertyPath(
                getName() + endfixName,
                getDisplayName() + endfixDisplay);
    }

    public EntityProppertyPath nextPath(String separator, IDataEntityProperty property) {
        EntityProppertyPath proppertyPath = new EntityProppertyPath(name + separator + property.getName(), getDisplayName() + separator + property.getDisplayName());
        // Carries the excludes forward, so deeper paths keep their parent's exclusions.
        proppertyPath.getExcludes().addAll(getExcludes());
        return proppertyPath;
    }
}
