/*
 * Stand-in for the host class kd.bos.entity.EntityTypeUtil: the filter columns of an entity, as maps
 * {"fieldName", "caption", "fieldType" (java.sql.Types), "type" (text, integer, decimal, boolean, date, datetime,
 * combo, basedata), "entityNumber", "compareTypes": [CompareTypeDto...]}. A plain field is "field", a reference
 * gives "field.number" and "field.name", an entry field "entry.field".
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;

public class EntityTypeUtil {

    public List<Map<String, Object>> getFilterColumns(MainEntityType type) {
        return getFilterColumns(type, null);
    }

    /** The columns of the head and of the entries whose keys are in entities (all entries when it is null). */
    public List<Map<String, Object>> getFilterColumns(MainEntityType type, java.util.Collection<String> entities) {
        List<Map<String, Object>> columns = new ArrayList<>();
        addColumns(type, type, "", columns, entities);
        return columns;
    }

    private void addColumns(MainEntityType main, EntityType type, String prefix, List<Map<String, Object>> columns,
            java.util.Collection<String> entities) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p == type.getPrimaryKey() || "seq".equals(p.getName())) {
                continue;
            }
            if (p instanceof EntryProp) {
                if (entities == null || entities.contains(p.getName())) {
                    addColumns(main, (EntityType) ((EntryProp) p).getItemType(), p.getName() + ".", columns, entities);
                }
            } else if (p instanceof BasedataProp || p instanceof MulBasedataProp) {
                column(main, prefix + p.getName() + ".number", columns);
                column(main, prefix + p.getName() + ".name", columns);
            } else if (p instanceof FieldProp) {
                column(main, prefix + p.getName(), columns);
            }
        }
    }

    private static String typeName(FilterField field) {
        IDataEntityProperty p = field.getFieldProp();
        if (p instanceof kd.bos.entity.property.ComboProp) {
            return "combo";
        }
        if (p instanceof BasedataProp || p instanceof MulBasedataProp) {
            return "basedata";
        }
        switch (field.getFieldType()) {
            case -7: return "boolean";
            case 91: return "date";
            case 93: return "datetime";
            case 4: case -5: return "integer";
            case 3: return "decimal";
            default: return "text";
        }
    }

    private void column(MainEntityType main, String path, List<Map<String, Object>> columns) {
        FilterField field = FilterField.create(main, path);
        if (field == null) {
            return;
        }
        Map<String, Object> col = new LinkedHashMap<>();
        col.put("fieldName", path);
        col.put("caption", field.getCaption());
        col.put("fieldType", field.getFieldType());
        col.put("type", typeName(field));
        col.put("entityNumber", main.getName());
        List<CompareTypeDto> types = new ArrayList<>();
        for (CompareType t : field.getCompareTypes()) {
            types.add(new CompareTypeDto(t));
        }
        col.put("compareTypes", types);
        columns.add(col);
    }
}
