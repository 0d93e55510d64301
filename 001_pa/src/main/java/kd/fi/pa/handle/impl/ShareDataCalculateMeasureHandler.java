/*
 * Recomputes cumulative calculated measures for a batch of collected summary rows that all belong
 * to one accounting period. calculate resolves that period once, then runs doCalculate for each
 * calculated measure. doCalculate builds query filters from the batch's dimension values, loads
 * matching stored rows of the current and preceding period, and groups batch and loaded rows into
 * chains that differ only in the measure's reference dimension. It then adds the preceding row's
 * calculated value to each current-period row's reference measure. Batch rows and changed loaded
 * rows are written back through PATableDataHelper.update, and the written-row counts are summed
 * over all measures.
 */
package kd.fi.pa.handle.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.pa.enums.PACollectStatusEnum;
import kd.fi.pa.enums.PASituationTypeEnum;
import kd.fi.pa.helper.AccountHelper;
import kd.fi.pa.helper.PATableDataHelper;
import kd.fi.pa.model.BdPeriod;
import kd.fi.pa.model.anamodel.AnalysisModelDimension;
import kd.fi.pa.model.impl.PAAnalysisModelModel;
import kd.fi.pa.model.impl.PADimensionModel;
import kd.fi.pa.model.impl.PAMeasureModel;
import kd.fi.pa.utils.AnalysisModelHashUtil;
import kd.fi.pa.utils.NumberUtils;

public class ShareDataCalculateMeasureHandler {
    private static final Log logger = LogFactory.getLog(ShareDataCalculateMeasureHandler.class);

    /**
     * 计算各计算度量值，最终结果回写明细数据
     */
    public Long calculate(Collection<DynamicObject> summaryDatas, PAAnalysisModelModel analysisModelModel) {
        logger.info("[FI-PA]Business Calculate execute start!");
        if (summaryDatas == null || summaryDatas.isEmpty() || analysisModelModel == null) {
            return null;
        }
        // 非标准账期模型不需要还原累计和年累计的历史取数
        if (!"bd_period".equals(analysisModelModel.getPeriodSourceNumber())) {
            return null;
        }

        // 解析计算语境所在账期信息
        DynamicObject currentPeriod = parseCurrentPeriod(summaryDatas, analysisModelModel.getPeriodDimNumber());
        List<PAMeasureModel> calMeasureList = analysisModelModel.getCalMeasure();
        if (calMeasureList == null || calMeasureList.isEmpty()) {
            return null;
        }

        // Built once before the loop, so the account query runs at most once per call and every
        // measure shares the result.
        Set<Long> accountPltype0Set = initAccountPltype0Set(analysisModelModel, calMeasureList);

        long count = 0L;
        for (PAMeasureModel calMeasure : calMeasureList) {
            // Measures run in list order against the same summaryDatas objects, so a measure whose
            // reference measure is an earlier calculated measure reads the value already set in
            // this loop.
            count += doCalculate(summaryDatas, analysisModelModel, calMeasure, currentPeriod, accountPltype0Set);
        }
        logger.info("[FI-PA]Business Calculate execute end!");
        return count;
    }

    /**
     * 存在普通累计度量时，查询pltype为0的科目集合，否则返回空集合
     */
    private Set<Long> initAccountPltype0Set(PAAnalysisModelModel analysisModelModel, List<PAMeasureModel> calMeasureList) {
        AnalysisModelDimension analysisModelDimension = new AnalysisModelDimension(analysisModelModel.getSourceDynamicObject());
        // Stops at the first measure whose dimension attribute parses to periodnone; one query
        // then serves all measures, and without such a measure no query is made.
        for (PAMeasureModel calMeasure : calMeasureList) {
            String periodAggAttr = BdPeriod.parsePeriodAggAttr(calMeasure.getDimensionattr());
            if ("periodnone".equals(periodAggAttr)) {
                // dimensionattr为periodnone即表示是普通累计, 有普通累计的时候，每次都查询一次
                return AccountHelper.queryAccountPltype0Set(analysisModelDimension.getAccountDim());
            }
        }
        return Collections.emptySet();
    }

    private Long doCalculate(Collection<DynamicObject> summaryDatas, PAAnalysisModelModel analysisModelModel,
                             PAMeasureModel calMeasure, DynamicObject currentPeriod, Set<Long> accountPltype0Set) {
        // Order matters: the filters come from the batch alone, completionSummary then adds loaded
        // rows to the group lists (not to summaryDatas), and calculateMeasure needs groups holding
        // both periods.
        List<PADimensionModel> dimList = analysisModelModel.getAllDim();
        QFilter[] filters = genQFilter(summaryDatas, dimList, calMeasure, currentPeriod);
        // summaryDatas填充历史数据
        Map<String, List<DynamicObject>> classfyMap = completionSummary(summaryDatas, analysisModelModel, calMeasure, filters);
        return calculateMeasure(classfyMap, calMeasure, summaryDatas, currentPeriod, analysisModelModel, accountPltype0Set);
    }

    private Long calculateMeasure(Map<String, List<DynamicObject>> classfyMap, PAMeasureModel calMeasure,
                                  Collection<DynamicObject> summaryDatas, DynamicObject currentPeriod,
                                  PAAnalysisModelModel analysisModelModel, Set<Long> accountPltype0Set) {
        if (classfyMap == null || classfyMap.isEmpty()) {
            return 0L;
        }

        Long currentPeriodId = currentPeriod.getLong("id");
        PADimensionModel refDim = calMeasure.getDimension();

        String calMeasureField = calMeasure.getNumber();
        String refMeasureField = calMeasure.getMeasure().getNumber();
        String refDimField = refDim.getNumber();

        String periodAggAttr = BdPeriod.parsePeriodAggAttr(calMeasure.getDimensionattr());
        // Every row must carry a non-null reference dimension value that getFieldValue yields as a
        // Long; basedata references become their primary key and Integer keys are widened, so the
        // cast holds for those.
        Comparator<DynamicObject> sortor = (o1, o2) -> {
            Long id1 = (Long) getFieldValue(o1, refDimField);
            Long id2 = (Long) getFieldValue(o2, refDimField);
            return id1.compareTo(id2);
        };

        // Ids of the batch rows; a current-period row met in a group whose id is not here came
        // from the query, so it is collected in updateList to be written as well.
        Set<Long> idSet = new HashSet<>(summaryDatas.size());
        for (DynamicObject dynamicObject : summaryDatas) {
            idSet.add(dynamicObject.getLong("id"));
        }
        Set<Entry<String, List<DynamicObject>>> classEntrySet = classfyMap.entrySet();
        List<DynamicObject> updateList = new ArrayList<>(classfyMap.size());
        for (Entry<String, List<DynamicObject>> classEntry : classEntrySet) {
            List<DynamicObject> dataList = classEntry.getValue();
            dataList.sort(sortor);
            // Reset for each group so a calculated value never carries from one chain into
            // another.
            BigDecimal previousPeriodCalMeasureValue = null;
            // In sorted order each non-current row overwrites previousPeriodCalMeasureValue, so a
            // current-period row receives the calculated value of the last non-current row sorted
            // before it; e.g. a preceding row holding 100 and a current row with reference measure
            // 30 give 130 through NumberUtils.sum. With no such row, null is passed as the first
            // addend.
            for (DynamicObject seqObj : dataList) {
                Object refDimId = getFieldValue(seqObj, refDimField);
                if (currentPeriodId.equals(refDimId)) {
                    if ("periodnone".equals(periodAggAttr)) {
                        // 科目不在accountPltype0Set中时，当期值置0
                        if (!accountPltype0Set.contains(seqObj.getLong(analysisModelModel.getAccountDimNumber() + "_id"))) {
                            seqObj.set(calMeasureField, BigDecimal.ZERO);
                        } else {
                            BigDecimal refMeasure = seqObj.getBigDecimal(refMeasureField);
                            seqObj.set(calMeasureField, NumberUtils.sum(previousPeriodCalMeasureValue, refMeasure));
                        }
                    } else {
                        BigDecimal refMeasure = seqObj.getBigDecimal(refMeasureField);
                        seqObj.set(calMeasureField, NumberUtils.sum(previousPeriodCalMeasureValue, refMeasure));
                    }
                    // 判断是否属于历史数据用于填充
                    Long id = seqObj.getLong("id");
                    if (!idSet.contains(id)) {
                        updateList.add(seqObj);
                    }
                } else {
                    // 暂存上期计算结果
                    previousPeriodCalMeasureValue = seqObj.getBigDecimal(calMeasureField);
                }
            }
        }

        // All batch rows are written, including those of groups without a current-period match,
        // while loaded rows are written only when they were current-period rows.
        PATableDataHelper.update(summaryDatas);
        PATableDataHelper.update(updateList);
        // The count is batch size plus loaded current-period rows; e.g. 5 batch rows and 2 loaded
        // rows return 7.
        return (long) (summaryDatas.size() + updateList.size());
    }

    /**
     * 补齐数据并返回所有数据的分类， key:数据的分类主键值，如科目+指标+其它核算维度拼成的主键;value:该类型数据的列表
     */
    private Map<String, List<DynamicObject>> completionSummary(Collection<DynamicObject> summaryDatas,
                                                              PAAnalysisModelModel analysisModelModel,
                                                              PAMeasureModel calMeasure, QFilter[] filters) {
        List<PADimensionModel> allDimList = analysisModelModel.getAllDim();
        // Dimension numbers feeding dimhash, used only when the model entity carries a dimension
        // hash, so rebuilt rows get a hash consistent with stored ones.
        List<String> modelHashDimensionNumberList = AnalysisModelHashUtil.queryModelHashDimension(analysisModelModel.getSourceDynamicObject());
        boolean modelContainsDimHash = AnalysisModelHashUtil.isModelContainsDimHash(analysisModelModel.getModelEntity());
        // 用于拼接数据分类主键值的非计算度量核算维度
        List<PADimensionModel> classfyDimList = allDimList.stream().filter(dimModel -> !dimModel.equals(calMeasure.getDimension())).collect(Collectors.toList());
        // 计算度量参照核算维度无需拼接成主键
        classfyDimList.remove(calMeasure.getDimension());

        String selectFields = PATableDataHelper.selectField(analysisModelModel, true);
        // 该计算链条原始数据主键值
        Set<String> keySet = new HashSet<>(summaryDatas.size());
        // 下级计算链条的原始数据归类
        // key 该链条所有无计算度量以及参照周期的原始数据核算维度值拼成的主键
        // value : 属于该链条的原始数据
        Map<String, List<DynamicObject>> classfyMap = new HashMap<>(10);
        // 采集数据以及该链条dim+refdim的主键
        for (DynamicObject obj : summaryDatas) {
            // The full key over every dimension marks rows already in the batch, so a stored copy
            // of a batch row is not added twice; the classify key picks its chain.
            String rowKey = buildRowKey(obj, allDimList);
            keySet.add(rowKey);
            String classfyKey = buildRowKey(obj, classfyDimList);
            classfyMap.computeIfAbsent(classfyKey, k -> new ArrayList<>(10)).add(obj);
        }
        List<PAMeasureModel> allMeasureList = analysisModelModel.getAllMeasure();
        // 查询明细数据
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("completionSummary", analysisModelModel.getModelEntity(), selectFields, filters, null)) {
            if (dataSet != null) {
                for (Row row : dataSet) {
                    String rowKey = buildRowKey(row, allDimList);
                    // 跳过已采集链条
                    if (keySet.contains(rowKey)) {
                        continue;
                    }
                    // Loaded rows whose chain holds no batch row are dropped, since no batch value
                    // depends on them.
                    String classfyKey = buildRowKey(row, classfyDimList);
                    List<DynamicObject> list = classfyMap.get(classfyKey);
                    if (list == null) {
                        continue;
                    }
                    // The stored row is rebuilt as a new entity holding every dimension, the id
                    // and every measure, so calculateMeasure and PATableDataHelper.update can
                    // treat it like a batch row.
                    DynamicObject summaryData = BusinessDataServiceHelper.newDynamicObject(analysisModelModel.getModelEntity());
                    for (PADimensionModel dimension : allDimList) {
                        summaryData.set(dimension.getNumber(), row.get(dimension.getNumber()));
                    }
                    summaryData.set("id", row.get("id"));
                    for (PAMeasureModel measure : allMeasureList) {
                        String measureField = measure.getNumber();
                        summaryData.set(measureField, row.getBigDecimal(measureField));
                    }
                    if (modelContainsDimHash) {
                        summaryData.set("dimhash", AnalysisModelHashUtil.calculateDimHash(summaryData,
                                modelHashDimensionNumberList));
                    }
                    list.add(summaryData);
                }
            }
        }
        return classfyMap;
    }

    private QFilter[] genQFilter(Collection<DynamicObject> summaryDatas, List<PADimensionModel> dimList,
                                 PAMeasureModel calMeasure, DynamicObject currentPeriod) {
        // Collects, for each dimension except the reference one, the distinct values found in the
        // batch, so the query returns only rows that can fall into a batch chain.
        Map<String, Set<Object>> filterValueMap = new HashMap<>(dimList.size());
        PADimensionModel refDim = calMeasure.getDimension();

        String refField = refDim.getNumber();
        // 根据采集后维度组合过滤
        for (DynamicObject summaryData : summaryDatas) {
            for (PADimensionModel dim : dimList) {
                String field = dim.getNumber();
                Object value = summaryData.get(field);
                if (refField.equals(field)) {
                    continue;
                }
                // Empty values are mapped by database type: String to a single space, Int to 0L,
                // Date to null, which later turns into an is-null condition; other types keep the
                // empty value as it is.
                if (value == null || "".equals(value)) {
                    switch (dim.getDbType()) {
                        case String:
                            value = " ";
                            break;
                        case Int:
                            value = 0L;
                            break;
                        case Date:
                            value = null;
                            break;
                        default:
                            break;
                    }
                }
                // Referenced objects filter by their primary key.
                value = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
                Set<Object> objsSet = filterValueMap.computeIfAbsent(field, key -> new HashSet<>(10));
                objsSet.add(value);
            }
        }

        // One slot per non-reference dimension plus the period, collect-status and situation-type
        // filters.
        QFilter[] filters = new QFilter[dimList.size() + 2];  // 除参照维度外的维度 +账期 +采集状态 +情景类型
        int count = 0;
        for (Entry<String, Set<Object>> entry : filterValueMap.entrySet()) {
            Set<Object> valueSet = entry.getValue();
            // An in condition cannot match null, so a null value becomes an is-null condition,
            // joined by or with an in condition when other values remain.
            if (valueSet.contains(null)) {
                QFilter nullFilter = new QFilter(entry.getKey(), "is null", null);
                valueSet.remove(null);
                if (!valueSet.isEmpty()) {
                    filters[count++] = nullFilter.or(new QFilter(entry.getKey(), "in", valueSet));
                } else {
                    filters[count++] = nullFilter;
                }
            } else {
                filters[count++] = new QFilter(entry.getKey(), "in", valueSet);
            }
        }

        List<Long> periodIdList = new ArrayList<>(2);
        periodIdList.add(currentPeriod.getLong("id"));
        String periodAggAttr = BdPeriod.parsePeriodAggAttr(calMeasure.getDimensionattr());
        // BdPeriod picks the preceding period according to the aggregation attribute; when none
        // exists only the current period is queried, so current rows take the sum of null and
        // their reference measure.
        DynamicObject previousPeriod = new BdPeriod(currentPeriod).queryPreviousPeriod(periodAggAttr);
        if (previousPeriod != null) {
            periodIdList.add(previousPeriod.getLong("id"));
        }
        filters[count++] = new QFilter(refField, "in", periodIdList);
        // Only collected, actual-situation rows are loaded as history, matching the rows that
        // carry calculated values.
        filters[count++] = new QFilter("collectstatus", "=", PACollectStatusEnum.COLLECT.getCode());
        // 实际类型筛选符合条件的实际数
        filters[count++] = new QFilter("situationtype", "=", PASituationTypeEnum.ACTUAL.getCode());

        return filters;
    }

    private DynamicObject parseCurrentPeriod(Collection<DynamicObject> summaryDatas, String periodDimNumber) {
        if (summaryDatas == null || summaryDatas.isEmpty()) {
            throw new KDBizException("summaryDatas is null or empty");
        }

        Long currentPeriodId = null;
        for (DynamicObject summaryData : summaryDatas) {
            Long refId = null;
            try {
                refId = (Long) getFieldValue(summaryData, periodDimNumber);
            } catch (Exception e) {
                // Any failure reading the period value, such as a value that is not a Long, is
                // rethrown as KDBizException naming the field.
                throw new KDBizException(new ErrorCode("", ""), "get summaryData field[" + periodDimNumber + "] value error", e);
            }
            if (refId == null) {
                throw new KDBizException("summaryData field[" + periodDimNumber + "] value is null");
            }
            if (currentPeriodId == null) {
                currentPeriodId = refId;
            } else {
                // 账期维度id必须是一致的
                if (!Objects.equals(currentPeriodId, refId)) {
                    throw new KDBizException("summaryData field[" + periodDimNumber + "] has more than one value[" + currentPeriodId + "," + refId + "]");
                }
            }
        }
        // The single shared period id is loaded as a bd_period entity from the cache.
        return BusinessDataServiceHelper.loadSingleFromCache(currentPeriodId, "bd_period");
    }

    /**
     * Concatenates the non-null values of keyFields in list order without separators, skipping 0
     * and empty so they count as equal; e.g. values 1001, 0 and 7 give "10017", the same as 1001,
     * null and 7.
     */
    private String buildRowKey(DynamicObject data, List<PADimensionModel> keyFields) {
        StringBuilder sb = new StringBuilder();
        for (PADimensionModel dim : keyFields) {
            String field = dim.getNumber();
            Object value = getFieldValue(data, field);
            if (value == null) {
                continue;
            }
            //0和空认为是相同的
            String valueStr = String.valueOf(value);
            if (!"0".equals(valueStr) && !StringUtils.isEmpty(valueStr)) {
                sb.append(value);
            }
        }
        return sb.toString();
    }

    /**
     * Same rule for query rows using raw column values; String.valueOf gives an Integer and a Long
     * of equal value the same text, so keys from both variants match without widening.
     */
    private String buildRowKey(Row row, List<PADimensionModel> keyFields) {
        StringBuilder sb = new StringBuilder();
        for (PADimensionModel dim : keyFields) {
            Object value = row.get(dim.getNumber());
            if (value == null) {
                continue;
            }
            //0和空认为是相同的
            String valueStr = String.valueOf(value);
            if (!"0".equals(valueStr) && !StringUtils.isEmpty(valueStr)) {
                sb.append(valueStr);
            }
        }
        return sb.toString();
    }

    /**
     * Referenced objects are replaced by their primary key, so row keys, sorting and period
     * comparison work on ids.
     */
    private Object getFieldValue(DynamicObject data, String field) {
        Object value = data.get(field);
        value = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        // 将基础资料的整型pkvalue转换成long(不转换的话1和1L不等)
        if (value instanceof Integer) {
            // The property is looked up only for Integer values, and only basedata properties are
            // widened.
            IDataEntityProperty property = data.getDataEntityType().getProperties().get(field);
            if (property instanceof BasedataProp) {
                value = Long.valueOf(String.valueOf(value));
            }
        }
        return value;
    }

}
