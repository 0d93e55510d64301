/*
 * Turns entry rows and bill head values into lists of export cells. buildExportData walks a
 * collection and, for each row, emits the entry's display name followed by the cells
 * BuildFieldExportData produces for the given properties. BuildHeadFieldExportData produces one
 * label and value string per head field. formatDate and the date branch share one pattern and the
 * server's default time zone.
 */
package kd.fi.pa.formplugin.dataadjust;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.PKFieldProp;
import kd.fi.pa.dynamicEntry.dto.GenerateDynamicEntryDTO;

public class PADataAdjustHelper {

    private PADataAdjustHelper() {
    }

    /**
     * The hour has no leading zero while minutes and seconds always take two digits, so nine
     * o'clock prints as 9:00:00.
     */
    private static final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd H:mm:ss");

    /**
     * 按行导出分录数据，每行首列为分录名称
     */
    public static List<List<Object>> buildExportData(DynamicObjectCollection collection, List<IDataEntityProperty> properties, String suffix) {
        int rowCount = collection.size();
        // An empty collection gives an empty list at once, so no display name is read.
        if (rowCount == 0) {
            return Collections.emptyList();
        }
        List<List<Object>> list = new ArrayList<>();

        for (DynamicObject dynamicObject : collection) {
            List<Object> row = new ArrayList<>();
            // The first cell is the entry type's localized display name, repeated on every row.
            row.add(collection.getDynamicObjectType().getDisplayName().getLocaleValue());
            PADataAdjustHelper.BuildFieldExportData(properties, dynamicObject, row, null,suffix);
            list.add(row);
        }
        return list;
    }

    /**
     * 导出的非列头数据（包括：分录级 & 分录行级）
     *
     * @param properties 待导出属性
     * @param entryRow   分录或分录行
     * @param row        待添加的行数据
     * @param prefix     前缀
     * @param suffix     后缀
     */
    public static void BuildFieldExportData(List<IDataEntityProperty> properties, DynamicObject entryRow, List<Object> row, String prefix,String suffix) {

        for (IDataEntityProperty property : properties) {
            // Sequence, primary key and datatype properties produce no cell at all, so a row has
            // fewer cells than the property list.
            if ("seq".equalsIgnoreCase(property.getName())
                    || property instanceof PKFieldProp
                    || "datatype".equals(property.getName())) continue;
            // The property name is mapped to the row's field key through the prefix and suffix, so
            // one property list serves entries whose fields carry different suffixes.
            String fieldKey = GenerateDynamicEntryDTO.convertToFieldKey(property.getName(), prefix,suffix);
            Object object = entryRow.get(fieldKey);
            if (property instanceof BasedataProp) {
                if (object instanceof DynamicObject) {
                    DynamicObject dyn = (DynamicObject) object;
                    // A basedata field takes two columns, number then name, and still takes two
                    // null columns when empty; a value whose name is null gives a null name column.
                    row.add(dyn.get("number"));
                    Object name = dyn.get("name");

                    row.add(name == null ? null : name.toString());
                } else {
                    row.add(null);
                    row.add(null);
                }
            } else if (property instanceof ComboProp) {
                ComboProp comboProp = (ComboProp) property;
                // The stored value is cast to String and the cell holds whatever getItemByName
                // returns for it.
                row.add(comboProp.getItemByName((String) object));
            } else if (property instanceof DateProp) {
                // A date cell uses the same pattern as formatDate and stays null when the value is
                // null.
                Date date = (Date) object;
                String dateString = null;
                if (date != null) {
                    dateString = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime().format(dateTimeFormatter);
                }
                row.add(dateString);
            } else if (property instanceof DateTimeProp) {
                Date dateTime = (Date) object;
                row.add(formatDate(dateTime));
            } else {
                row.add(object);
            }
        }
    }

    public static List<String> BuildHeadFieldExportData(List<IDataEntityProperty> properties, DynamicObject bill) {
        List<String> values = new ArrayList<>(properties.size());
        for (int i = 0; i < properties.size(); i++) {
            IDataEntityProperty property = properties.get(i);
            Object value = bill.get(property);
            String localeValue = property.getDisplayName().getLocaleValue();
            if (property instanceof BasedataProp) {
                // A basedata head value is replaced by its name when its type has a name property;
                // a LocaleString name resolves to the current locale value.
                DynamicObject dyn = (DynamicObject) value;
                if (dyn != null) {
                    IDataEntityProperty nameDt = dyn.getDataEntityType().getProperties().get("name");
                    if (nameDt != null) {
                        Object name = dyn.get("name");
                        if (name instanceof LocaleString) {
                            LocaleString localeString = (LocaleString) name;
                            value = localeString.getLocaleValue();
                        } else {
                            value = name;
                        }
                    }
                }
            }
            // Null values print as an empty string rather than "null".
            value = value == null ? "" : value;
            // The first property gives its bare value; every other one gives label, full-width
            // colon, value, so label Org and value X give "Org：X".
            if (i == 0) {
                values.add(value.toString());
            } else {
                values.add(String.join("：", localeValue, value.toString()));
            }
        }
        return values;
    }

    /**
     * Returns null for a null date instead of formatting.
     */
    public static String formatDate(Date date) {
        if (date == null) {
            return null;
        }
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime().format(dateTimeFormatter);
    }
}
