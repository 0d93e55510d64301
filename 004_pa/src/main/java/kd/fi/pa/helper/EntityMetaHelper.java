package kd.fi.pa.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.PKFieldProp;
import kd.fi.pa.utils.IDataValueUtil;

/**
 * 实体元数据工具
 */
public class EntityMetaHelper {

    private EntityMetaHelper() {
    }

    /**
     * Lists the stored fields of an entity and, after them, those of its entries, as maps with
     * "showname" (display name), "shownumber" (field path) and "showdatatype" (DataValueTypeEnum
     * code). Primary keys, multi-value fields and fields without a column are left out. Entry
     * fields get the entry's number and name as prefix, e.g. "entryentity.amount" /
     * "分录.金额"; callers pass null for both prefixes.
     */
    public static List<Map<String, String>> parseEntryeEtityFields(IDataEntityType dt, String parentNumber, String parentName) {
        List<Map<String, String>> fields = new ArrayList<>();
        List<EntryProp> entries = new ArrayList<>();
        for (IDataEntityProperty property : dt.getProperties()) {
            // Entries are gathered and walked after the loop, so all of the entity's own fields
            // come before any entry field.
            if (property instanceof EntryProp) {
                entries.add((EntryProp) property);
                continue;
            }
            // Entries were taken out above, so this only drops other collection properties, such
            // as multi-value fields.
            if (property instanceof ICollectionProperty || property instanceof PKFieldProp
                    || StringUtils.isEmpty(property.getAlias())) {
                continue;
            }
            Map<String, String> field = new HashMap<>(4);
            field.put("showname", prefix(parentName) + displayName(property));
            field.put("shownumber", prefix(parentNumber) + property.getName());
            field.put("showdatatype", IDataValueUtil.getDataType(property).getCodeString());
            fields.add(field);
        }
        for (EntryProp entry : entries) {
            // Nested entries chain their prefixes, e.g. "entryentity.subentryentity.qty" with the
            // names joined the same way.
            fields.addAll(parseEntryeEtityFields(entry.getItemType(), prefix(parentNumber) + entry.getName(),
                    prefix(parentName) + displayName(entry)));
        }
        return fields;
    }

    private static String prefix(String parent) {
        // A null or empty parent gives no prefix, so top-level paths have no leading dot.
        return StringUtils.isEmpty(parent) ? "" : parent + ".";
    }

    private static String displayName(IDataEntityProperty property) {
        // A missing or empty display name falls back to the field name.
        return property.getDisplayName() == null || StringUtils.isEmpty(property.getDisplayName().toString())
                ? property.getName() : property.getDisplayName().toString();
    }
}
