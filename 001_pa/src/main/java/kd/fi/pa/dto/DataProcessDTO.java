/*
 * Turns sync-parameter records into serializable holders for one data sync run. parseSyncDataParam
 * reads the ids and the organization set, then branches on the time type. In period mode it builds
 * a year/quarter/month filter from today's date and looks up at most one non-adjusting period,
 * either an enabled analysis period or an accounting period of the model's period type. In date
 * mode it asks getDateRange for a start/end pair. getAccountPeriodQFilter is shared by the parse
 * step and by getPeriodId, while getAdjustPeriodId extends a known period id with the adjusting
 * periods that follow it.
 */
package kd.fi.pa.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.enums.AnalysisPeriodEnum;
import kd.fi.pa.enums.DateRangeEnum;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.TimeTypeEnum;
import kd.fi.pa.helper.PAExecutorHelper;
import kd.fi.pa.utils.DateUtil;

/**
 * 数据同步参数封装类
 */
public class DataProcessDTO implements Serializable {

    private static final long serialVersionUID = -4258999352367842019L;

    // 分析体系
    private Long analysisSystemId;

    /**
     * Model whose period dimension decides which accounting period type is searched when the base
     * data is bd_period.
     */
    private Long analysisModelId;

    // 业务方案
    private Long businessPlanId;

    // 业务规则
    private Long businessRuleId;

    // 组织
    private Set<Long> orgIdSet;

    /**
     * Raw time-type code; it decides whether the period fields or the date fields get filled, and
     * the other pair stays null or empty.
     */
    private String timeType;

    /**
     * Null in period mode, and also in date mode when the range has no lower bound (FEW_DAYS_AGO,
     * LESS_DAY).
     */
    private Date startDate;
    
    private Date endDate;
    
    /**
     * Entity name of the period source, "pa_analysisperiod" or "bd_period"; null outside period
     * mode.
     */
    private String periodBaseData;
    
    /**
     * Holds at most one id after parsing, because each branch adds only the single matched period;
     * it is empty when nothing matched.
     */
    private Set<Long> periodIdSet;

    /**
     * 批量解析同步数据参数
     * @param syncParamDyCollections 同步参数
     * @return List<DataProcessDTO>
     */
    public static List<DataProcessDTO> batchParseSyncDataParam(Collection<DynamicObject> syncParamDyCollections) {
        // Produces one DTO per input record, in the stream's order; each parse may run its own
        // period lookups.
        return syncParamDyCollections.stream().map(DataProcessDTO::parseSyncDataParam).collect(Collectors.toList());
    }

    /**
     * 解析同步数据参数
     *
     * @param syncParamDynamicObject 同步参数
     * @return DataProcessDTO
     */
    public static DataProcessDTO parseSyncDataParam(DynamicObject syncParamDynamicObject) {
        Long systemId = syncParamDynamicObject.getLong("system_id"); // 分析体系
        Long modelId = syncParamDynamicObject.getLong("model_id"); // 分析模型
        Long businessPlanId = syncParamDynamicObject.getLong("businessplan_id"); // 业务方案
        Long businessRuleId = syncParamDynamicObject.getLong("businessrule_id"); // 业务规则
        DynamicObjectCollection orgColDy = syncParamDynamicObject.getDynamicObjectCollection("org");  // 组织
        // Reads the id of each referenced organization row; repeated organizations collapse into
        // one entry of the Set.
        Set<Long> orgIdSet = orgColDy.stream().map(dy -> dy.getLong("fbasedataid.id"))
                                   .collect(Collectors.toSet());
        String periodBaseData = null;
        // Created even when unused, so the DTO always carries a non-null set, possibly empty.
        Set<Long> periodIdSet = new HashSet<Long>(4);
        Date startDate = null;
        Date endDate = null;
        String timeType = syncParamDynamicObject.getString("timetype"); // 时间方式
        TimeTypeEnum timeTypeEnum = TimeTypeEnum.getTimeTypeEnum(timeType);
        switch (timeTypeEnum) {
            case PERIOD: {
                // 分析期间 和 财务期间 只能二选一
                periodBaseData = syncParamDynamicObject.getString("periodbasedata"); // 基准期间数据源
                // 分析期间
                if (StringUtils.equals("pa_analysisperiod", periodBaseData)) {
                    // Returns null when no analysis period type is configured; otherwise it
                    // matches year, quarter and month, with 0 for the parts the chosen period kind
                    // leaves out.
                    QFilter analysisPeriodFilter = getAnalysisPeriodQFilter(syncParamDynamicObject);
                    QFilter analysisAdjustFilter = new QFilter("isadjust", "=", "0");
                    QFilter analysisEnableFilter = new QFilter("enable", "=", "1");
                    // Only an enabled, non-adjusting analysis period counts; when none matches the
                    // id set stays empty.
                    DynamicObject analysisPeriodDy = BusinessDataServiceHelper.loadSingleFromCache("pa_analysisperiod", 
                            new QFilter[] {analysisPeriodFilter, analysisEnableFilter, analysisAdjustFilter});
                    if (analysisPeriodDy != null) {
                        periodIdSet.add(analysisPeriodDy.getLong("id"));
                    }
                }
                // 会计期间 - bd_period
                if (StringUtils.equals("bd_period", periodBaseData)) {
                    // The model supplies the base filter for its period dimension; the period type
                    // of the first bd_period row it matches picks which calendar of accounting
                    // periods is searched.
                    DynamicObject analysisModel = BusinessDataServiceHelper.loadSingleFromCache(modelId, "pa_analysismodel");
                    // 获取期间类型
                    QFilter periodTypeQFilter = PAExecutorHelper.getBaseQFilter(analysisModel, DimensionNecessityEnum.PERIOD.getCode());
                    DynamicObject periodTypeObj = QueryServiceHelper.queryOne("bd_period", "periodtype", periodTypeQFilter.toArray());
                    Long periodTypeId = periodTypeObj.getLong("periodtype");
                    QFilter accountPeriodTypeFilter = new QFilter("periodtype", "=", periodTypeId);
                    QFilter accountPeriodQFilter = getAccountPeriodQFilter(syncParamDynamicObject);
                    QFilter accountAdjustFilter = new QFilter("isadjustperiod", "=", "0");
                    // Same three-part filter as getPeriodId, except that the period type comes
                    // from the analysis model rather than from an arrangement object.
                    DynamicObject accountPeriodDy = BusinessDataServiceHelper.loadSingleFromCache("bd_period", 
                            new QFilter[] {accountPeriodTypeFilter, accountPeriodQFilter, accountAdjustFilter});
                    if (accountPeriodDy != null) {
                        periodIdSet.add(accountPeriodDy.getLong("id"));
                    }
                }
                break;
            }
            case DATE: {
                // Either element may be null, meaning the range is open on that side.
                Date[] dates = getDateRange(syncParamDynamicObject);
                startDate = dates[0];
                endDate = dates[1];
                break;
            }
            default:
                break;
        }
        DataProcessDTO dataProcessDTO = new DataProcessDTO();
        dataProcessDTO.setAnalysisSystemId(systemId);
        dataProcessDTO.setAnalysisModelId(modelId);
        dataProcessDTO.setBusinessPlanId(businessPlanId);
        dataProcessDTO.setBusinessRuleId(businessRuleId);
        dataProcessDTO.setOrgIdSet(orgIdSet);
        dataProcessDTO.setTimeType(timeType);
        dataProcessDTO.setPeriodBaseData(periodBaseData);
        dataProcessDTO.setPeriodIdSet(periodIdSet);
        dataProcessDTO.setStartDate(startDate);
        dataProcessDTO.setEndDate(endDate);
        return dataProcessDTO;
    }

    /**
     * 解析分析时间,自然日时，存储日期范围信息
     * @param syncParamDynamicObject 同步参数
     * @return Date[]
     */
    public static Date[] getDateRange(DynamicObject syncParamDynamicObject) {
        // 日期区间
        String dateRange = syncParamDynamicObject.getString("daterange");
        // 天数
        int count = syncParamDynamicObject.getInt("count");
        // 开始日期
        Date rangeStartDate = syncParamDynamicObject.getDate("range_startdate");
        // 截止日期
        Date rangeEndDate = syncParamDynamicObject.getDate("range_enddate");
        // 日期
        Date date = syncParamDynamicObject.getDate("date");
        Date startDate = null;
        Date endDate = null;
        // Dates that serve as end bounds are mostly pushed one day past the last included day, so
        // callers can treat endDate as exclusive. With count 0 and OTHER_DAYS this gives today to
        // tomorrow; FEW_DAYS_AGO with count 3 gives no start and an end of
        // DateUtil.getLastDay(today, 2).
        DateRangeEnum dateRangeEnum = DateRangeEnum.getDateRangeEnum(dateRange);
        switch (dateRangeEnum) {
            case OTHER_DAYS:
                // Zero days means just today: the start is today and the end is the next day.
                if (count == 0) { // 当日
                    startDate = DateUtil.getCurrentDate();
                    endDate = DateUtil.getNextDay(DateUtil.getCurrentDate(), 1);
                } else { // 最近N天
                    // For N days the start is DateUtil.getLastDay(today, N) and the end is today
                    // itself.
                    startDate = DateUtil.getLastDay(DateUtil.getCurrentDate(), count);
                    endDate = DateUtil.getCurrentDate();
                }
                break;
            // Only an upper bound is set here, so startDate stays null and the range is open at
            // the start.
            case FEW_DAYS_AGO: // 截至N天前
                if (count == 0) { // 截至当日
                    endDate = DateUtil.getNextDay(DateUtil.getCurrentDate(), 1);
                } else {
                    // Uses count - 1 so the end lands one day after the day N days back; count 1
                    // gives DateUtil.getLastDay(today, 0).
                    endDate = DateUtil.getLastDay(DateUtil.getCurrentDate(), count - 1);
                }
                break;
            case SOME_DAYS:
                startDate = rangeStartDate;
                // 查询条件的截止时间在截止日期基础上+1天
                endDate = DateUtil.getNextDay(rangeEndDate, 1);
                break;
            case EQUAL_DAY:
                startDate = date;
                endDate = DateUtil.getNextDay(date, 1);
                break;
            case LARGE_DAY:
                // "After the date" excludes the date itself by starting one day later, and there
                // is no upper bound.
                startDate = DateUtil.getNextDay(date, 1);
                break;
            case LESS_DAY:
                // "Before the date" uses the date as the end bound with no start, so the date
                // itself falls outside the range when the bound is exclusive.
                endDate = date;
                break;
            default:
                break;
        }
        return new Date[] {startDate, endDate};
    }
    
    /**
     * 获取分析期间Qfilter
     * @param syncParamDynamicObject 同步参数
     * @return QFilter
     */
    public static QFilter getAnalysisPeriodQFilter(DynamicObject syncParamDynamicObject) {
        // 分析期间
        String analysisPeriod = syncParamDynamicObject.getString("analysisperiodtype");
        if (StringUtils.isEmpty(analysisPeriod)) {
            return null;
        }
        // Parts the chosen period kind does not set stay 0 and still go into the filter. For
        // example, CUR_YEAR filters year = current year, quarter = 0 and month = 0, so only rows
        // storing 0 in those columns match.
        int year = 0;
        int quarter = 0;
        int month = 0;
        Date curDate = DateUtil.getCurrentDate();
        AnalysisPeriodEnum analysisPeriodEnum = AnalysisPeriodEnum.getAnalysisPeriodEnum(analysisPeriod);
        switch (analysisPeriodEnum) {
            case CUR_MONTH: // 当前月
                year = DateUtil.getYear(curDate);
                quarter = DateUtil.getQuarter(curDate);
                month = DateUtil.getMonth(curDate);
                break;
            case LAST_MONTH: { // 上月
                // Each "last" case shifts today back one unit through DateUtil and reads the parts
                // of the shifted date, so a year boundary is handled by the date arithmetic, not
                // here.
                Date lastMonthDate = DateUtil.getLastMonth(curDate, 1);
                year = DateUtil.getYear(lastMonthDate);
                quarter = DateUtil.getQuarter(lastMonthDate);
                month = DateUtil.getMonth(lastMonthDate);
                break;
            }
            case CUR_QUARTER: // 当前季
                year = DateUtil.getYear(curDate);
                quarter = DateUtil.getQuarter(curDate);
                break;
            case LAST_QUARTER: { // 上季
                Date lastQuarterDate = DateUtil.getLastQuarter(curDate, 1);
                year = DateUtil.getYear(lastQuarterDate);
                quarter = DateUtil.getQuarter(lastQuarterDate);
                break;
            }
            case CUR_YEAR: // 当前年
                year = DateUtil.getYear(curDate);
                break;
            case LAST_YEAR:  { // 上年
                Date lastYearDate = DateUtil.getLastYear(curDate, 1);
                year = DateUtil.getYear(lastYearDate);
                break;
            }
            // An unknown code leaves all three parts at 0 and still returns a filter.
            default:
                break;
        }
        QFilter yearFilter = new QFilter("year", "=", year);
        QFilter quarterFilter = new QFilter("quarter", "=", quarter);
        QFilter monthFilter = new QFilter("month", "=", month);
        // All three conditions are joined with AND, so the filter targets exactly one
        // year/quarter/month combination.
        return yearFilter.and(quarterFilter).and(monthFilter);
    }
    
    /**
     * 获取会计期间Qfilter
     * @param syncParamDynamicObject 同步参数
     * @return QFilter
     */
    public static QFilter getAccountPeriodQFilter(DynamicObject syncParamDynamicObject) {
        // 期间偏移量
        String offSet = syncParamDynamicObject.getString("periodoffset");
        // A missing offset yields a null filter instead of an exception.
        if (StringUtils.isEmpty(offSet)) {
            return null;
        }
        Date curDate = DateUtil.getCurrentDate();
        // Non-numeric text makes Integer.parseInt throw NumberFormatException. An offset of n is
        // handed to DateUtil.getLastMonth, and the resulting date's year, quarter and month become
        // the accounting period keys.
        Date lastMonthDate = DateUtil.getLastMonth(curDate, Integer.parseInt(offSet));
        int year = DateUtil.getYear(lastMonthDate);
        int quarter = DateUtil.getQuarter(lastMonthDate);
        int month = DateUtil.getMonth(lastMonthDate);
        QFilter yearFilter = new QFilter("periodyear", "=", year);
        QFilter quarterFilter = new QFilter("periodquarter", "=", quarter);
        QFilter monthFilter = new QFilter("periodnumber", "=", month);
        return yearFilter.and(quarterFilter).and(monthFilter);
    }
    
    /**
     * 获取期间id
     * @param syncParamDynamicObject 同步参数
     * @param arrangementDynObj 含期间类型的对象
     * @return Long
     */
    public static Long getPeriodId(DynamicObject syncParamDynamicObject, DynamicObject arrangementDynObj) {
        // The period type comes from the arrangement's periodtype_id field, not from the analysis
        // model.
        Long periodTypeId = arrangementDynObj.getLong("periodtype_id");
        QFilter accountPeriodTypeFilter = new QFilter("periodtype", "=", periodTypeId);
        QFilter accountPeriodQFilter = getAccountPeriodQFilter(syncParamDynamicObject);
        QFilter accountAdjustFilter = new QFilter("isadjustperiod", "=", "0");
        DynamicObject accountPeriodDy = BusinessDataServiceHelper.loadSingleFromCache("bd_period", 
                new QFilter[]{accountPeriodTypeFilter, accountPeriodQFilter, accountAdjustFilter});
        if (accountPeriodDy != null) {
            return accountPeriodDy.getLong("id");
        }
        // Null when no non-adjusting accounting period matches the type and offset.
        return null;
    }
    
    /**
     * 获取调整期id集合
     * @param arrangementDynObj 含期间类型的对象
     * @param period 期间id
     * @return List<Long> resultList
     */
    public static List<Long> getAdjustPeriodId(DynamicObject arrangementDynObj, Long period) {
        Long periodTypeId = arrangementDynObj.getLong("periodtype_id");
        // The given period is always the first element, so the list is never empty, even when no
        // later periods exist.
        List<Long> resultList = new ArrayList<Long>(10);
        resultList.add(period);
        QFilter accountPeriodTypeFilter = new QFilter("periodtype", "=", periodTypeId);
        QFilter periodQFilter = new QFilter("id", ">", period);
        // Loads every period of the same type whose id is larger than the given one, with "id"
        // passed as the ordering argument.
        Map<Object, DynamicObject> periodMap = BusinessDataServiceHelper.loadFromCache("bd_period", "id, isadjustperiod",
                new QFilter[] {accountPeriodTypeFilter, periodQFilter}, "id");
        if (!periodMap.isEmpty()) {
            for (Map.Entry<Object, DynamicObject> entry : periodMap.entrySet()) {
                DynamicObject dynObj = entry.getValue();
                // Collects consecutive adjusting periods and stops at the first regular period.
                // With ids 11 and 12 adjusting and 13 regular after period 10, the map walk
                // returns [10, 11, 12] when it runs in id order.
                if (dynObj.getBoolean("isadjustperiod")) {
                    resultList.add(dynObj.getLong("id"));
                } else {
                    return resultList;
                }
            }
        }
        return resultList;
    }

    public void setAnalysisSystemId(Long analysisSystemId) {
        this.analysisSystemId = analysisSystemId;
    }

    public Long getAnalysisModelId() {
        return analysisModelId;
    }

    public void setAnalysisModelId(Long analysisModelId) {
        this.analysisModelId = analysisModelId;
    }

    public Long getBusinessPlanId() {
        return businessPlanId;
    }

    public void setBusinessPlanId(Long businessPlanId) {
        this.businessPlanId = businessPlanId;
    }

    public Long getBusinessRuleId() {
        return businessRuleId;
    }

    public void setBusinessRuleId(Long businessRuleId) {
        this.businessRuleId = businessRuleId;
    }

    public Set<Long> getOrgIdSet() {
        return orgIdSet;
    }

    public void setOrgIdSet(Set<Long> orgIdSet) {
        this.orgIdSet = orgIdSet;
    }

    public String getTimeType() {
        return timeType;
    }

    public void setTimeType(String timeType) {
        this.timeType = timeType;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getPeriodBaseData() {
        return periodBaseData;
    }

    public void setPeriodBaseData(String periodBaseData) {
        this.periodBaseData = periodBaseData;
    }

    public Set<Long> getPeriodIdSet() {
        return periodIdSet;
    }

    public void setPeriodIdSet(Set<Long> periodIdSet) {
        this.periodIdSet = periodIdSet;
    }

    public Long getAnalysisSystemId() {
        return analysisSystemId;
    }
}
