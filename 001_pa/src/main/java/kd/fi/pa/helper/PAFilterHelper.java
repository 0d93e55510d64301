/*
 * Builds query filters on pa dimension records. Its main job is splitting one large list of
 * dimension values into several IN filters, each joined with a shared base condition, so that no
 * single filter carries the whole list.
 */
package kd.fi.pa.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.filter.XFilter;
import kd.fi.pa.utils.CollectionUtils;

/**
 * 数据指标 过滤器工具类
 */
public class PAFilterHelper {

    /**
     * 私有构造函数。
     */
    private PAFilterHelper() {
    }

    public static QFilter dimensionTypeNotEqualsDateFilter() {
        return new QFilter("dimensiontype", QCP.not_equals, DimensionTypeEnum.DATE.getCodeString());
    }

    public static QFilter[] splitQFilters(QFilter qFilter, String dimName, Object[] dimValues, int listMaxSize) {
        if (qFilter == null) {
            // A null base becomes the always-true condition, so the and() below never receives
            // null.
            qFilter = QFilter.of("1=1");
        }
        if (StringUtils.isEmpty(dimName) || dimValues == null || dimValues.length == 0) {
            throw new KDBizException("dimName or dimValues is empty");
        }
        // A limit of 1 or less disables splitting, and one filter carries every value.
        if (listMaxSize <= 1) {
            QFilter splitQFilter = new XFilter(dimName, QCP.in, dimValues).and(qFilter);
            return new QFilter[] {splitQFilter};
        } else {
            // One filter is produced for each chunk that splitArrayLimitSize returns, each ANDed
            // with the same base filter.
            List<Object[]> splitDimValues = CollectionUtils.splitArrayLimitSize(dimValues, listMaxSize);
            List<QFilter> qFilters = new ArrayList<>(splitDimValues.size());
            for (Object[] splitDimValue : splitDimValues) {
                QFilter splitQFilter = new XFilter(dimName, QCP.in, splitDimValue).and(qFilter);
                qFilters.add(splitQFilter);
            }
            return qFilters.toArray(new QFilter[0]);
        }
    }

}
