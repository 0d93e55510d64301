/*
 * Hides compare types on filter columns in a filter scheme. hideCompareType takes the columns
 * whose field names are listed and reads each one's compare types by reflection. It then marks as
 * invisible every type the predicate accepts. The two predicate methods are meant to be passed in
 * as method references.
 */
package kd.fi.pa.utils;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.ReflectionUtils;

public class FilterColumnUtil {

    private static final Log logger = LogFactory.getLog(FilterColumnUtil.class);

    /**
     * 通过filterColumnList控制过滤字段的比较类型的可见性
     *
     * @param columnNameList 需要控制过滤字段
     * @param predicate      控制逻辑
     */
    public static void hideCompareType(List<FilterColumn> filterColumns, List<String> columnNameList, Predicate<CompareType> predicate) {

        // Each matching column must be a SchemeFilterColumn, or the cast throws
        // ClassCastException. Columns whose names are not listed are untouched.
        for (FilterColumn column : filterColumns) {
            if (columnNameList.contains(column.getFieldName())) {
                SchemeFilterColumn schemeFilterColumn = (SchemeFilterColumn) column;
                List<CompareType> compareTypeList = getCompareTypeList(schemeFilterColumn);
                compareTypeList.stream().filter(predicate).forEach(t -> t.setVisible(false));
            }
        }
    }

    /**
     * 除等于外都不可见
     *
     * @param compareType 比较类型
     * @return boolean
     */
    public static boolean excludeEqualCompareType(CompareType compareType) {
        // Accepts every type except EQUAL, so passing it to hideCompareType leaves only "equal"
        // visible.
        return !CompareTypeEnum.EQUAL.getId().equals(compareType.getId());
    }

    /**
     * 大于 大于等于 小于 小于等于 都不可见
     *
     * @param compareType 比较类型
     * @return boolean
     */
    public static boolean isNotEqualCompareType(CompareType compareType) {
        // Accepts the four range comparisons (greater, greater or equal, less, less or equal), so
        // passing it hides only those.
        String typeId = compareType.getId();
        return CompareTypeEnum.GREATER.getId().equals(typeId) ||
                CompareTypeEnum.GREATEROREQUAL.getId().equals(typeId) ||
                CompareTypeEnum.LESS.getId().equals(typeId) ||
                CompareTypeEnum.LESSOREQUAL.getId().equals(typeId) ;
    }

    private static List<CompareType> getCompareTypeList(SchemeFilterColumn schemeFilterColumn) {
        try {
            // getCompareTypes is called by reflection after making it accessible. The returned
            // list is the column's own, so setVisible on its elements changes the column. On any
            // failure, an empty list is returned and the column is left unchanged.
            Method method = SchemeFilterColumn.class.getDeclaredMethod("getCompareTypes");
            ReflectionUtils.makeAccessible(method);
            return (List<CompareType>) method.invoke(schemeFilterColumn);
        } catch (Exception e) {
            logger.error("getCompareTypes error:", e);
            return Collections.emptyList();
        }
    }
}
