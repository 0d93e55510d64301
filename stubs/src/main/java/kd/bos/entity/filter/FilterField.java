/*
 * Stand-in for the host class kd.bos.entity.filter.FilterField: a field path of an entity ("org", "org.number",
 * "entryentity.dimension.number", an entry field without its entry prefix) resolved to its last property, its
 * java.sql.Types code and the compare types of its kind (FilterMetadata).
 */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public class FilterField {

    private final String fieldName;
    private String fullFieldName;
    private final List<IDataEntityProperty> props;
    private final int fieldType;
    private final List<CompareType> compareTypes;

    private FilterField(String fieldName, List<IDataEntityProperty> props) {
        this.fieldName = fieldName;
        this.props = props;
        IDataEntityProperty last = props.get(props.size() - 1);
        this.fieldType = sqlType(last);
        boolean choice = last instanceof ComboProp || last instanceof BasedataProp || last instanceof MulBasedataProp;
        this.compareTypes = FilterMetadata.get().getCompareTypes(FilterMetadata.kindOf(fieldType, choice));
    }

    /** The field of this path in the entity, or null when the path does not resolve. */
    public static FilterField create(MainEntityType type, String fieldName) {
        List<IDataEntityProperty> props = resolve(type, fieldName);
        return props == null ? null : new FilterField(fieldName, props);
    }

    static List<IDataEntityProperty> resolve(MainEntityType main, String path) {
        if (main == null || path == null || path.isEmpty()) {
            return null;
        }
        List<IDataEntityProperty> props = new ArrayList<>();
        DynamicObjectType type = main;
        String[] segs = path.split("\\.");
        for (int i = 0; i < segs.length; i++) {
            IDataEntityProperty p = i == 0 ? main.findProperty(segs[i]) : type.getProperty(segs[i]);
            if (p == null && "id".equals(segs[i])) {
                p = type.getPrimaryKey();
            }
            if (p == null) {
                return null;
            }
            props.add(p);
            if (i < segs.length - 1) {
                if (p instanceof EntryProp) {
                    type = ((EntryProp) p).getItemType();
                } else if (p instanceof BasedataProp) {
                    type = (DynamicObjectType) ((BasedataProp) p).getComplexType();
                } else if (p instanceof MulBasedataProp) {
                    type = (DynamicObjectType) ((MulBasedataProp) p).getComplexType();
                } else {
                    return null;
                }
            }
        }
        return props;
    }

    static int sqlType(IDataEntityProperty p) {
        if (p instanceof BasedataProp || p instanceof MulBasedataProp) {
            return -5;
        }
        if (p instanceof DateProp) {
            return 91;
        }
        Class<?> t = p.getPropertyType();
        if (t == Boolean.class) {
            return -7;
        }
        if (t == Long.class) {
            return -5;
        }
        if (t == Integer.class) {
            return 4;
        }
        if (t == java.math.BigDecimal.class) {
            return 3;
        }
        if (t != null && java.util.Date.class.isAssignableFrom(t)) {
            return 93;
        }
        return 12;
    }

    public String getFieldName() {
        return fieldName;
    }

    /** The field of the entity the path starts with ("org" of "org.number"). */
    public String getSrcFieldKey() {
        int dot = fieldName.indexOf('.');
        return dot < 0 ? fieldName : fieldName.substring(0, dot);
    }

    /** The name the field is bound by in built conditions (the path itself unless set). */
    public String getFullFieldName() {
        return fullFieldName != null ? fullFieldName : fieldName;
    }

    public void setFullFieldName(String fullFieldName) {
        this.fullFieldName = fullFieldName;
    }

    public String getCaption() {
        IDataEntityProperty p = getFieldProp();
        return p.getDisplayName() == null ? fieldName : p.getDisplayName().toString();
    }

    /** The java.sql.Types code of the field (a reference counts as its id, BIGINT). */
    public int getFieldType() {
        return fieldType;
    }

    public IDataEntityProperty getFieldProp() {
        return props.get(props.size() - 1);
    }

    public List<CompareType> getCompareTypes() {
        return compareTypes;
    }

    public CompareType getCompareType(String id) {
        for (CompareType t : compareTypes) {
            if (t.getId().equals(id)) {
                return t;
            }
        }
        return null;
    }

    public String getDefaultCompareTypeId() {
        return compareTypes.isEmpty() ? null : compareTypes.get(0).getId();
    }
}
