/*
 * Wraps one bd_period row and finds the period just before it, optionally only when both fall in
 * the same year or quarter. The DynamicObject constructor rejects null. The id constructor rejects
 * null or zero and loads the row from cache, turning any load exception into a KDBizException. The
 * no-argument queryPreviousPeriod does the lookup, and the Set and String overloads call it and
 * then filter the result by an aggregation code. parsePeriodAggAttr maps a dimension attribute
 * number to one of the three codes declared here.
 */
package kd.fi.pa.model;

import java.util.Iterator;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class BdPeriod {
    private static final Log logger = LogFactory.getLog(BdPeriod.class);

    public static final String PERIOD_AGG_YEAR = "periodyear";
    public static final String PERIOD_AGG_QUARTER = "periodquarter";
    public static final String PERIOD_AGG_NONE = "periodnone";

    /**
     * 基础期间实体
     */
    private DynamicObject period;

    public BdPeriod(DynamicObject period) {
        if (period == null) {
            throw new KDBizException("period is null");
        }
        this.period = period;
    }

    public BdPeriod(Long periodId) {
        if (periodId == null || periodId == 0L) {
            throw new KDBizException("periodId is null or zero");
        }

        try {
            this.period = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period");
        } catch (Exception e) {
            logger.error("load period " + periodId + " error", e);
            throw new KDBizException("periodId " + periodId + "does not exist");
        }
    }

    public DynamicObject queryPreviousPeriod() {
        if (period == null) {
            throw new KDBizException("period is null");
        }

        //当前期间id
        Long periodId = period.getLong("id");
        //当前期间类型
        Long periodTypeId = period.getLong("periodtype_id");
        //当前期间类型和id前一期间
        QFilter qFilter = new QFilter("periodtype", "=", periodTypeId).and("id", "<", periodId);
        // "Previous" means the row with the largest id below the current one among periods of the
        // same period type. With ids 101 and 103 below a current 105, the descending sort with a
        // limit of 1 yields 103.
        Long previousPeriodId = null;
        //查询前一期间
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryPreviousPeriod", "bd_period", "id", qFilter.toArray(), "id desc", 1)){
            // The loop stops at the first row with a non-null id. If no row qualifies, the id
            // stays null and the method returns null without loading anything.
            for (Row row : dataSet) {
                previousPeriodId = row.getLong("id");
                if (previousPeriodId != null) {
                    break;
                }
            }
        }

        if (previousPeriodId != null) {
            return BusinessDataServiceHelper.loadSingleFromCache(previousPeriodId, "bd_period");
        }

        return null;
    }

    /**
     * Checks run in this order: no previous period gives null, then a null or empty set gives
     * null, then periodnone returns the previous period unchecked. Year is tested before quarter,
     * so a set holding both compares only years. When the compared field differs, the result is
     * null.
     */
    public DynamicObject queryPreviousPeriod(Set<String> periodAggSet) {
        DynamicObject previousPeriod = queryPreviousPeriod();
        if (previousPeriod == null) {
            return null;
        }

        if (periodAggSet == null || periodAggSet.isEmpty()) {
            return null;
        }
        if (periodAggSet.contains(PERIOD_AGG_NONE)) {
            return previousPeriod;
        }

        if (periodAggSet.contains(PERIOD_AGG_YEAR)) {
            //年度比较
            if (period.getInt("periodyear") == previousPeriod.getInt("periodyear")) {
                return previousPeriod;
            }
        }
        else if (periodAggSet.contains(PERIOD_AGG_QUARTER)) {
            //季度比较
            if (period.getInt("periodquarter") == previousPeriod.getInt("periodquarter")) {
                return previousPeriod;
            }
        }

        return null;
    }

    /**
     * 获取当前期间与前一期间 按周期聚合的前一期间
     *
     * @param periodAggAttr 比较周期属性编码
     * @return 前期
     */
    public DynamicObject queryPreviousPeriod(final String periodAggAttr) {
        // Follows the same rules as the Set overload but takes a single code. periodnone must
        // match exactly, while year and quarter are found by substring, so any string containing
        // "periodyear" triggers the year comparison. Empty input returns null before any query
        // runs.
        if (StringUtils.isEmpty(periodAggAttr)) {
            return null;
        }
        //前一期间
        DynamicObject previousPeriod = queryPreviousPeriod();
        if (previousPeriod == null) {
            return null;
        }

        //无周期聚合
        if (periodAggAttr.equals(BdPeriod.PERIOD_AGG_NONE)) {
            return previousPeriod;
        }

        if (periodAggAttr.contains(BdPeriod.PERIOD_AGG_YEAR)) {
            //年度比较
            if (period.getInt("periodyear") == previousPeriod.getInt("periodyear")) {
                return previousPeriod;
            }
        }
        else if (periodAggAttr.contains(BdPeriod.PERIOD_AGG_QUARTER)) {
            //季度比较
            if (period.getInt("periodquarter") == previousPeriod.getInt("periodquarter")) {
                return previousPeriod;
            }
        }

        return null;
    }

    /**
     * Works by substring, and quarter is tested before year. An empty number gives periodnone, one
     * containing neither code gives null, and for example "x.periodquarter" yields periodquarter.
     */
    public static String parsePeriodAggAttr(String dimAttrNumber) {
        if (StringUtils.isEmpty(dimAttrNumber)) {
            return BdPeriod.PERIOD_AGG_NONE;
        }

        if (dimAttrNumber.contains(BdPeriod.PERIOD_AGG_QUARTER)) {
            return BdPeriod.PERIOD_AGG_QUARTER;
        }
        if (dimAttrNumber.contains(BdPeriod.PERIOD_AGG_YEAR)) {
            return BdPeriod.PERIOD_AGG_YEAR;
        }

        return null;
    }

}
