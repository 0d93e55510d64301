/*
 * Finds and filters the detail rows behind one summary row of an analysis model. create loads the
 * model and builds the dimension, measure and table helpers plus a DimensionValueParser, which all
 * later queries share. queryDetails reads the summary row's dimension values, turns them into
 * equality filters and loads every detail row matching them. Detail rows can also be loaded by id
 * or by parent bill and batch. The filter and find-max methods then work in memory on those rows,
 * selecting by the subexeclogid and execparentbillid columns that buildSelectFields always
 * includes.
 */
package kd.fi.pa.review;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.model.anamodel.AnalysisModelDimension;
import kd.fi.pa.model.anamodel.AnalysisModelMeasure;
import kd.fi.pa.model.anamodel.AnalysisModelTable;
import kd.fi.pa.model.anamodel.BaseAnalysisModel;
import kd.fi.pa.review.dto.FilterParentBillIdDetailsResult;
import kd.fi.pa.review.dto.FilterSubExecLogIdDetailsResult;
import kd.fi.pa.utils.CollectionUtils;

/**
 * 满足页面回溯的详情查询
 */
public class DetailDataTracer {

    private static final Log logger = LogFactory.getLog(DetailDataTracer.class);


    /**
     * 分析模型维度
     */
    private AnalysisModelDimension analysisModelDimension;

    /**
     * 分析模型指标
     */
    private AnalysisModelMeasure analysisModelMeasure;

    /**
     * 分析模型表
     */
    private AnalysisModelTable analysisModelTable;

    /**
     * 维度值解析
     */
    private DimensionValueParser dimensionValueParser;


    /**
     * Private so that instances come only from create, which fills every field before any query
     * method can run.
     */
    private DetailDataTracer() {
    }

    /**
     * 创建对象
     *
     * @param modelId 模型ID
     */
    public static DetailDataTracer create(Long modelId) {
        DynamicObject analysisModel = BaseAnalysisModel.queryAssertExist(modelId);
        return DetailDataTracer.create(analysisModel);
    }

    /**
     * 创建对象
     *
     * @param analysisModel 模型数据
     */
    public static DetailDataTracer create(DynamicObject analysisModel) {
        // Every helper is built from the same model object, so the summary fields, detail fields
        // and dimension filters all follow one dimension list.
        DetailDataTracer tracer = new DetailDataTracer();
        tracer.analysisModelDimension = new AnalysisModelDimension(analysisModel);
        tracer.analysisModelMeasure = new AnalysisModelMeasure(analysisModel);
        tracer.analysisModelTable = new AnalysisModelTable(analysisModel);

        // The parser takes the same dimension helper, so the filters it builds name exactly the
        // dimension fields selected from the summary table.
        tracer.dimensionValueParser = new DimensionValueParser(tracer.analysisModelDimension);
        return tracer;
    }

    /**
     * 查询汇总数据
     *
     * @param summaryId   汇总ID
     * @param periodValue 期间值
     */
    private DynamicObject querySummaryData(Long summaryId, Object periodValue) {
        // A zero id is rejected along with null, so neither can reach the query as an id
        // condition.
        if (summaryId == null || summaryId == 0) {
            throw new KDBizException("summaryId must not be null or zero");
        }

        String summaryEntityNumber = analysisModelTable.buildSummaryEntityNum();

        // Only id and the dimension fields are read, because callers here use the summary row just
        // to rebuild dimension filters, not its measures.
        List<String> fields = new ArrayList<>(16);
        fields.add("id");
        fields.addAll(analysisModelDimension.getDimensionNumberList());
        String selectFields = String.join(",", fields);

        QFilter qFilter = new QFilter("id", "=", summaryId);
        // The period condition is added only when a period value is given; queryDetails passes
        // null, so it matches on id alone.
        if (periodValue != null) {
            qFilter = qFilter.and(analysisModelDimension.getPeriodDim().getNumber(), "=", periodValue);
        }
        return BusinessDataServiceHelper.loadSingle(summaryEntityNumber, selectFields, new QFilter[]{qFilter});
    }

    /**
     * 查询分析详情表
     *
     * @param summaryId 汇总ID
     */
    public List<DynamicObject> queryDetails(Long summaryId) {
        // Detail rows are loaded with the full column set from buildSelectFields so the in-memory
        // filters below can read batch and parent bill ids.
        List<String> selectFields = buildSelectFields();
        DynamicObject summaryData = querySummaryData(summaryId, null);
        return queryDetails(summaryData, String.join(",", selectFields));
    }

    /**
     * 查询分析详情表
     *
     * @param summaryData 汇总数据
     * @param selectFields 要查询字段
     */
    private List<DynamicObject> queryDetails(DynamicObject summaryData, String selectFields) {
        // buildDimQFilter returns null only when summaryData is null, and an empty list is
        // returned then instead of a query.
        QFilter[] dimQFilters = dimensionValueParser.buildDimQFilter(summaryData);
        if (dimQFilters == null) {
            return new ArrayList<>(0);
        }
        // The filters are passed on unchanged, so a model with no dimensions gives an empty filter
        // array here.
        return queryDetails(dimQFilters, selectFields);
    }

    /**
     * 查询分析详情表
     *
     * @param dimQFilters  条件
     * @param selectFields 要查询字段
     */
    private List<DynamicObject> queryDetails(QFilter[] dimQFilters, String selectFields) {
        String detailEntityNumber = analysisModelTable.buildDetailEntityNum();
        // The logged filters show which dimension values were used when a trace returns unexpected
        // rows.
        logger.info("query {} qFilters: {}", detailEntityNumber, Arrays.toString(dimQFilters));
        return CollectionUtils.arrayToList(
                BusinessDataServiceHelper.load(detailEntityNumber, selectFields, dimQFilters)
        );
    }

    /**
     * 根据流水ID查询详情数据
     *
     * @param detailId 流水ID
     */
    public DynamicObject queryDetailById(Long detailId) {
        String detailEntityNumber = analysisModelTable.buildDetailEntityNum();
        List<String> selectFields = this.buildSelectFields();
        QFilter idQFilter = new QFilter("id", "=", detailId);
        // Reads through the platform cache, which differs from the direct load used by the other
        // detail queries.
        return BusinessDataServiceHelper.loadSingleFromCache(
                detailEntityNumber, String.join(",", selectFields), idQFilter.toArray()
        );
    }

    /**
     * 查询明细
     *
     * @param parentBillId 单据父级ID
     * @param subExecLogId 执行批次ID
     */
    public List<DynamicObject> queryBusinessDetails(Long parentBillId, Long subExecLogId) {
        return queryBusinessDetails(parentBillId, subExecLogId, false);
    }

    /**
     * 查询明细
     *
     * @param parentBillId     单据父级ID
     * @param subExecLogId     执行批次ID
     * @param excludeOffStatus 是否只查询数据状态大于0的数据
     */
    public List<DynamicObject> queryBusinessDetails(Long parentBillId, Long subExecLogId, boolean excludeOffStatus) {
        String detailEntityNumber = analysisModelTable.buildDetailEntityNum();
        List<String> selectFields = this.buildSelectFields();
        // The two filters go in one array, which the platform combines with AND, so a row must
        // match both the parent bill and the batch.
        QFilter parentBillIdQFilter = new QFilter("execparentbillid", "=", parentBillId);
        QFilter subExecLogIdQFilter = new QFilter("subexeclogid", "=", subExecLogId);
        if (excludeOffStatus) {
            subExecLogIdQFilter.and("datastatus", ">", 0);
        }
        return CollectionUtils.arrayToList(
                BusinessDataServiceHelper.load(detailEntityNumber, String.join(",", selectFields), new QFilter[]{parentBillIdQFilter, subExecLogIdQFilter})
        );
    }

    /**
     * 构建要查询的字段
     */
    private List<String> buildSelectFields() {
        // The fixed columns are the ones the methods here read: datastatus for excludeOffStatus,
        // subexeclogid and execparentbillid for the filters and maxima; dimensions and ordinary
        // measures follow.
        List<String> selectFields = new ArrayList<>(16);
        selectFields.add("id");
        selectFields.add("datastatus");
        selectFields.add("importbatch");
        selectFields.add("subexeclogid");
        selectFields.add("execparentbillid");
        selectFields.addAll(analysisModelDimension.getDimensionNumberList());
        selectFields.addAll(analysisModelMeasure.getOrdMeasureNumberList());
        return selectFields;
    }

    /**
     * 过滤出批次ID小于指定批次ID的详情数据
     *
     * @param summaryId          汇总ID
     * @param targetSubExecLogId 目标最大执行批次ID
     */
    public FilterSubExecLogIdDetailsResult filterDetailsLessThanSubExecLogId(Long summaryId, Long targetSubExecLogId) {
        // 找出小于指定批次的最大批次，所以targetSubExecLogId要-1
        return filterDetailsLessEqualSubExecLogId(summaryId, targetSubExecLogId - 1);
    }

    /**
     * 过滤出批次ID小于指定批次ID的详情数据
     *
     * @param details            详情数据
     * @param targetSubExecLogId 目标最大执行批次ID
     */
    public FilterSubExecLogIdDetailsResult filterDetailsLessThanSubExecLogId(List<DynamicObject> details, Long targetSubExecLogId) {
        // 找出小于指定批次的最大批次，所以targetSubExecLogId要-1
        return filterDetailsLessEqualSubExecLogId(details, targetSubExecLogId - 1);
    }

    /**
     * 过滤出批次ID小于等于指定批次ID的详情数据
     *
     * @param summaryId          汇总ID
     * @param targetSubExecLogId 目标最大执行批次ID
     */
    public FilterSubExecLogIdDetailsResult filterDetailsLessEqualSubExecLogId(Long summaryId, Long targetSubExecLogId) {
        // 查询所有详情表数据
        List<DynamicObject> allDetails = queryDetails(summaryId);
        // Loads all detail rows of the summary first and filters them in memory, so each call
        // queries the database again.
        return filterDetailsLessEqualSubExecLogId(allDetails, targetSubExecLogId);
    }

    /**
     * 过滤出批次ID小于等于指定批次ID的详情数据
     *
     * @param details            详情数据
     * @param targetSubExecLogId 目标最大执行批次ID
     */
    private FilterSubExecLogIdDetailsResult filterDetailsLessEqualSubExecLogId(List<DynamicObject> details,
                                                                               Long targetSubExecLogId) {
        // 过滤出指定批次的数据
        List<DynamicObject> filteredDetails = new ArrayList<>(details.size());
        // The maximum starts at 0, so it stays 0 when no kept row has a non-zero batch id.
        long maxSubExecLogId = 0;
        for (DynamicObject detail : details) {
            long subExecLogId = detail.getLong("subexeclogid");
            // Rows with batch id 0 are kept whatever the target; for example target 5 with rows of
            // batch 0, 3 and 7 keeps 0 and 3 and reports a maximum of 3.
            if (subExecLogId == 0) {
                // subExecLogId为0的数据全部保留
                filteredDetails.add(detail);
            } else {
                if (subExecLogId <= targetSubExecLogId) {
                    filteredDetails.add(detail);
                    if (subExecLogId > maxSubExecLogId) {
                        maxSubExecLogId = subExecLogId;
                    }
                }
            }
        }
        // The list keeps the order of the input rows.
        return new FilterSubExecLogIdDetailsResult(maxSubExecLogId, filteredDetails);
    }

    /**
     * 查找最大的批次ID
     *
     * @param details 详情数据
     */
    public long findMaxSubExecLogId(List<DynamicObject> details) {
        // Returns 0 for a null or empty list, or when no batch id is above 0.
        long maxSubExecLogId = 0;
        if (details == null) {
            return maxSubExecLogId;
        }
        for (DynamicObject detail : details) {
            long subExecLogId = detail.getLong("subexeclogid");
            if (subExecLogId > maxSubExecLogId) {
                maxSubExecLogId = subExecLogId;
            }
        }
        return maxSubExecLogId;
    }

    /**
     * 过滤出单据父级ID最大值的详情数据
     *
     * @param details 详情数据
     */
    public FilterParentBillIdDetailsResult filterDetailsMaxParentBillId(List<DynamicObject> details) {
        // Groups rows by parent bill id while tracking the largest id, so the group for the
        // maximum can be taken without a second pass.
        Map<Long, List<DynamicObject>> parentBillMap = new HashMap<>(16);
        long maxParentBillId = 0;
        long parentBillId;
        for (DynamicObject detail : details) {
            parentBillId = detail.getLong("execparentbillid");
            List<DynamicObject> list = parentBillMap.computeIfAbsent(parentBillId, k -> new ArrayList<>(8));
            list.add(detail);
            if (parentBillId > maxParentBillId) {
                maxParentBillId = parentBillId;
            }
        }
        // With an empty input the maximum stays 0 and no group exists, so the result carries 0 and
        // a null list; rows whose ids are all 0 are returned as the 0 group.
        return new FilterParentBillIdDetailsResult(maxParentBillId, parentBillMap.get(maxParentBillId));
    }

    /**
     * 过滤出单据父级ID小于等于指定ID的详情数据
     *
     * @param details            详情数据
     * @param targetParentBillId 目标单据父级ID
     */
    public List<DynamicObject> filterDetailsLessEqualParentBillId(List<DynamicObject> details, Long targetParentBillId) {
        // Returns a new empty list for a null target or list instead of throwing.
        if (targetParentBillId == null || details == null) {
            return new ArrayList<>(0);
        }
        // The target is unboxed, so rows with parent bill id 8 pass for target 8 and rows with 9
        // do not.
        return details.stream().filter(dy -> dy.getLong("execparentbillid") <= targetParentBillId).collect(Collectors.toList());
    }

    /**
     * 查找最大的单据父级ID
     *
     * @param details 详情数据
     */
    public long findMaxParentBillId(List<DynamicObject> details) {
        // As with the batch maximum, 0 is returned for null, empty or all non-positive ids.
        long maxParentBillId = 0;
        if (details == null) {
            return maxParentBillId;
        }
        long parentBillId;
        for (DynamicObject detail : details) {
            parentBillId = detail.getLong("execparentbillid");
            if (parentBillId > maxParentBillId) {
                maxParentBillId = parentBillId;
            }
        }
        return maxParentBillId;
    }

}
