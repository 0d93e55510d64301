/*
 * Builds the filter column list for an entity, limited to dimension fields. It reads all filter
 * columns from the entity metadata and keeps those whose field, or the entry prefix before a dot,
 * is a dimension. It then strips compare options by id from each kept column's "compareTypes" list
 * in place. The maps come straight from EntityTypeUtil.getFilterColumns, and their compare type
 * lists are edited directly.
 */
package kd.fi.pa.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 公共过滤条件工具类
 *
 */
public final class CommonFilterUtils {
    /**
     *  维度字段去除的比较项
     */
    private static final Set<String> excludeSet = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "-1", "-2", "-3", "-4", "-5", "-6", "103", "104")));

    /**
     *  所有字段去除的比较项
     */
    private static final Set<String> excludeSet2 = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "21", "36", "19", "65")));

    private CommonFilterUtils() {
    }


    /**
     * The caller's dimensionFields list is modified: excludeFields are removed from it before
     * matching. The peek steps run only because collect drives the stream. Columns whose
     * "fieldName" is not a String are dropped.
     */
    public static List<Map<String, Object>> getFilterFields(String entityNumber, List<String> dimensionFields, List<String> excludeFields) {
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        List<Map<String, Object>> allFilterColumns = new EntityTypeUtil().getFilterColumns(entityType);
        // 去除排除字段后的维度字段
        dimensionFields.removeAll(excludeFields);
        Set<String> filteredDimensionFieldsSet = new HashSet<>(dimensionFields);

        List<Map<String, Object>> list = allFilterColumns.stream()
                // 过滤掉不在维度字段中的字段
                .filter(fc -> {
                    String fieldName = getStringSafely(fc);
                    if (fieldName == null) {
                        return false;
                    }
                    //字段名包含点（分录维度），那么判断分录实体是否在维度字段中
                    if (fieldName.contains(".")) {
                        String prefix = fieldName.substring(0, fieldName.indexOf("."));
                        return filteredDimensionFieldsSet.contains(prefix);
                    }
                    return filteredDimensionFieldsSet.contains(fieldName);
                })
                // 分录维度字段和维度字段去除部分比较项
                .peek(fc -> {
                    String fieldName = getStringSafely(fc);
                    if (fieldName != null && (fieldName.contains(".") || dimensionFields.contains(fieldName))) {
                        clearSomeCpOption(fc, excludeSet);
                    }
                })
                .peek(fc -> clearSomeCpOption(fc, excludeSet2)).collect(Collectors.toList());
        return list;
    }

    private static String getStringSafely(Map<String, Object> map) {
        Object value = map.get("fieldName");
        if (value instanceof String) {
            return (String) value;
        }
        return null;
    }

    /**
     * Removes in place every compare type whose id is in the given set. A column without a
     * "compareTypes" list is left as it is. The list must be mutable for removeIf to work.
     */
    private static void clearSomeCpOption(Map<String, Object> fc, Set<String> excludeSet) {
        List<CompareTypeDto> list = cast(fc.get("compareTypes"));
        if (list != null) {
            list.removeIf(o -> excludeSet.contains(o.getId()));
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T cast(Object object) {
        return (T) object;
    }

}
