/*
 * Aggregates the current period's unused detail rows of an analysis model into its summary table
 * by building and running one AlgoX job. It first fills any blank dimhash values in the detail and
 * summary tables with batched SQL updates. It then scans the detail dimhashes. When the detail
 * rows are within a configured limit, the matching summary rows are tagged with a generated id and
 * only those are read. When there are more, a Bloom filter and bitsets are kept in thread-locals:
 * they filter the summary rows and let some detail rows be summed at once. Detail and summary rows
 * are then cogrouped on every dimension, detail statuses are updated, and summary rows are
 * inserted or updated.
 */
package kd.fi.pa.enginealgox.service;

import com.google.common.hash.BloomFilter;
import com.google.common.hash.Funnels;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Output;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.CoGroupDataSetX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.Pair;
import kd.fi.pa.engine.model.AllocationRule;
import kd.fi.pa.enginealgox.func.BasicResultMapFunction;
import kd.fi.pa.enginealgox.func.summary.AccountPltypeCalcMeasureMapFunction;
import kd.fi.pa.enginealgox.func.summary.DimhashFilterFunction;
import kd.fi.pa.enginealgox.func.summary.ImmediateSumCalDetailFlatMapFunction;
import kd.fi.pa.enginealgox.func.summary.SummarySumCoCroupFunction;
import kd.fi.pa.enginealgox.model.AnalysisModelOutputBuilder;
import kd.fi.pa.enginealgox.model.AnalysisModelRowMetaBuilder;
import kd.fi.pa.enginealgox.model.business.SummaryCalculateBusinessDTO;
import kd.fi.pa.enginealgox.model.config.AllocationRuleConfigDTO;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.ConfigDTOEnum;
import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;
import kd.fi.pa.enginealgox.model.config.GenerateRuleConfigDTO;
import kd.fi.pa.enginealgox.utils.ModelUtil;
import kd.fi.pa.enums.MultiOrgShareEnum;
import kd.fi.pa.enums.OperationStatusEnum;
import kd.fi.pa.enums.PACollectStatusEnum;
import kd.fi.pa.helper.PACustomParamHelper;
import kd.fi.pa.helper.PAFilterHelper;
import kd.fi.pa.model.anamodel.AnalysisModelTable;
import kd.fi.pa.utils.AnalysisModelHashUtil;
import kd.fi.pa.utils.CollectionUtils;

/**
 * 含私有维度汇总计算主流程
 */
public class SummaryCalculateAlgoXService {
    private static final Log logger = LogFactory.getLog(SummaryCalculateAlgoXService.class);
    // algo key
    private static final String ALGO_KEY = SummaryCalculateAlgoXService.class.getName();
    // 线程内共享的中间结果
    private static final ThreadLocal<BloomFilter<String>> detailBloomFilterTL = new ThreadLocal<>();
    /**
     * Filled only when the detail row count exceeds the tagging limit; a bit is set for each
     * dimhash int value seen on more than one detail row.
     */
    private static final ThreadLocal<BitSet> detailDuplicateBitSetTL = new ThreadLocal<>();
    /**
     * Filled by buildIncrementSummaryDataBitSet, which runs only when tagging is skipped; holds
     * the int values of summary dimhashes that the detail Bloom filter might contain.
     */
    private static final ThreadLocal<BitSet> summaryBitSetTL = new ThreadLocal<>();
    /**
     * Organisation values found on the scanned detail rows; set whenever the model has a dimhash
     * field, and used to split both ORM inputs by organisation.
     */
    private static final ThreadLocal<Set<Object>> detailOrgIdsTL = new ThreadLocal<>();

    /**
     * Public entry point: wraps the config manager in the business DTO and runs the whole summary
     * for one task, logging its begin and end.
     */
    public void execute(ConfigDTOManager configDTOManager, String taskUUID, String taskName) {
        logger.info("[FI-PA] AlgoXExecute SummaryCalculateAlgoXService execute begin!");
        execute(new SummaryCalculateBusinessDTO(configDTOManager), taskUUID, taskName);
        logger.info("[FI-PA] AlgoXExecute SummaryCalculateAlgoXService execute end!");
    }

    /**
     * The session is named by task name and UUID; summaryCalculateProcess only wires the job
     * graph, and commit runs it, waiting up to one day.
     */
    private void execute(SummaryCalculateBusinessDTO summaryCalculateDTO, String taskUUID, String taskName) {
        // 创建session
        JobSession jobSession = AlgoX.createSession(taskName, taskUUID);
        // 主体流程
        summaryCalculateProcess(jobSession, summaryCalculateDTO);
        // 执行job
        jobSession.commit(1, TimeUnit.DAYS);
    }

    /**
     * The steps must run in this order: dimhash filling first, so that the scans see no blank
     * hashes; tagging next, because it fills the thread-locals and the tag id that
     * summaryIncrementData reads; only then are the outputs built.
     */
    private void summaryCalculateProcess(JobSession jobSession, SummaryCalculateBusinessDTO summaryCalculateDTO) {
        // 含私有维度汇总 - 明细表filter(含状态、组织、期间)
        QFilter modelDetailFilter = buildModelDetailQFilter(summaryCalculateDTO, true);

        // 填充模型dimhash字段(明细、汇总)
        fillModelDimHash(summaryCalculateDTO, modelDetailFilter, true);
        // The summary table is filled within the organisation and current period only, with no
        // operation status condition, unlike the detail fill just above.
        fillModelDimHash(summaryCalculateDTO, buildOrgPeriodQFilter(summaryCalculateDTO,
                buildCurrentPeriodQFilter(summaryCalculateDTO)), Boolean.FALSE);

        // The finally block clears all four thread-locals even when a scan throws on an invalid
        // dimhash, so a later run on the same thread does not pick up this run's filters.
        try {
            // 汇总表标记增量计算数据
            String summaryTagId = this.tagIncrementSummaryData(summaryCalculateDTO, modelDetailFilter);
            // 增量汇总数据 - 核心方法
            DataSetX incrementSummaryDataSetX = this.summaryIncrementData(jobSession, summaryCalculateDTO, summaryTagId);
            // 增量汇总结果输出
            this.outputIncrementSummaryData(summaryCalculateDTO, incrementSummaryDataSetX);
        } finally {
            // 释放tl
            detailBloomFilterTL.remove();
            detailDuplicateBitSetTL.remove();
            summaryBitSetTL.remove();
            detailOrgIdsTL.remove();
        }
    }

    /**
     * Finds rows whose dimhash is blank, computes each hash from the model's hash dimensions with
     * AnalysisModelHashUtil, and writes (hash, id) pairs back in batches of 5000. It does nothing
     * for models without a dimhash field.
     */
    private void fillModelDimHash(SummaryCalculateBusinessDTO summaryCalculateDTO, QFilter modelFilter,
                                  boolean isDetail) {
        // 若模型不含有dimhash字段，无需填充
        if (!summaryCalculateDTO.isModelContainsDimHash()) {
            return;
        }
        long startTime = System.currentTimeMillis();
        String entityName = null;
        String updateSql = summaryCalculateDTO.getUpdateDimHashSql(isDetail);
        if (isDetail) {
            entityName = summaryCalculateDTO.getDetailEntityNum();
        } else {
            entityName = summaryCalculateDTO.getSummaryEntityNum();
        }
        // Rows per UPDATE batch; executeBatchDB empties the list after each flush, so the same
        // list is reused.
        int batchSize = 5000;
        List<Object[]> params = new ArrayList<>(batchSize);
        List<String> modelHashDimensionNumberList = summaryCalculateDTO.getHashDimensionNumberList();
        // Matches rows whose dimhash is stored as a single space, which is what this code treats
        // as not yet filled.
        QFilter dimhashEmptyFilter = new QFilter("dimhash", "=", " ");
        // Reads the id plus every hash dimension; the caller's scope filter and the blank-dimhash
        // filter are both applied.
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryEmptyDimHash", entityName,
                "id," + String.join(",", modelHashDimensionNumberList), new QFilter[] {modelFilter, dimhashEmptyFilter}, null)){
            for (Row row : ds) {
                params.add(new Object[] {
                        AnalysisModelHashUtil.calculateDimHash(row, modelHashDimensionNumberList),
                        row.getLong("id")
                });
                // Flushes at exactly 5000; since executeBatchDB clears the list, the size grows
                // from zero again and the next flush comes after another 5000 rows.
                if (params.size() == batchSize) {
                    logger.warn("[FI-PA] model {} data's dimhash is empty, warning", entityName);
                    executeBatchDB(updateSql, params);
                }
            }
        }

        // Flushes the remainder; for example 12,345 blank rows give two full batches in the loop
        // and 2,345 rows here.
        if (params.size() > 0) {
            logger.warn("[FI-PA] model {} data's dimhash is empty, warning", entityName);
            executeBatchDB(updateSql, params);
        }
        long costTime = System.currentTimeMillis() - startTime;
        // Logs the duration only when filling took over one second.
        if (costTime > 1000L) {
            logger.info("[FI-PA] fill model {} dimhash cost {}ms", entityName, costTime);
        }
    }

    /**
     * Returns the tag id that the summary input must match, or an empty string when no tag
     * applies. That happens when the model has no dimhash, or when there are too many detail rows
     * and the bitset path is used instead.
     */
    private String tagIncrementSummaryData(SummaryCalculateBusinessDTO dto, QFilter modelDetailFilter) {
        // 若模型不含有dimhash字段，无需标记增量计算的汇总数据
        if (!dto.isModelContainsDimHash()) {
            return "";
        }
        // 若需要标记，则第一个参数为true
        Pair<Boolean, Set<String>> analysisResult = shouldTagIncrementSummaryData(dto, modelDetailFilter);
        // A false key means the detail count passed the limit; the returned set is then incomplete
        // and is ignored.
        if (!analysisResult.getKey()) {
            // 明细数据过多，生成汇总数据参与计算的标识bitSet
            buildIncrementSummaryDataBitSet(dto);
            return "";
        }
        // 根据dimhashSet给汇总数据打标
        return tagIncrementSummaryDataByDimhash(dto, analysisResult.getValue());
    }

    /**
     * 确认明细表数据是否需要标记汇总数据，构建dimhash的bloomFilter
     * @param dto SummaryCalculateBusinessDTO
     * @param modelDetailFilter filter
     * @return Pair<Boolean, Set<String>> true表示需要标记, set为明细表的dimhash
     *      eg. true, set("dimhash1", "dimhash2", "dimhash3");
     *          false, set将不是有效值
     */
    private Pair<Boolean, Set<String>> shouldTagIncrementSummaryData(SummaryCalculateBusinessDTO dto,
                                                                     QFilter modelDetailFilter) {
        // Scans each in-scope detail row once. Every dimhash goes into the Bloom filter and the
        // duplicate-tracking bitsets, and organisation values are collected. Dimhashes are kept in
        // a set only while the running count stays within the limit.
        long startTime = System.currentTimeMillis();
        // 明细数据量超过该配置上限时，不再标记汇总数据，改用布隆过滤器匹配
        boolean shoudTagSummary = true;
        // The configured upper bound on detail rows for which summary rows are tagged by an
        // explicit dimhash list.
        int tagSummaryDetailCountLimit = PACustomParamHelper.getTagSummaryDetailCountLimit();
        // 明细表涉及的组织
        Set<Object> detailOrgIds = new HashSet<>(32);
        // 获取dimhash
        Set<String> dimhashSet = new HashSet<>(tagSummaryDetailCountLimit);
        // 构建布隆过滤器
        BloomFilter<String> detailBloomFilter = BloomFilter.create(Funnels.stringFunnel(StandardCharsets.UTF_8),
                10000000, 0.01);
        // 明细表重复的dimhash
        BitSet detailDuplicateBitSet = new BitSet(Integer.parseInt("FFFFFF", 16));
        // detailBitSet marks every int value seen so far, and detailDuplicateBitSet marks those
        // seen again; both start with a capacity of 0xFFFFFF bits and grow if needed.
        BitSet detailBitSet = new BitSet(Integer.parseInt("FFFFFF", 16));
        String detailEntityNumber = dto.getDetailEntityNum();
        long detailCount = 0L;
        String orgDimNumber = dto.getOrgDimNum();
        // Only the organisation dimension and dimhash are read, which keeps this pre-scan light.
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryDetailModelDimhash", detailEntityNumber,
                orgDimNumber + "," + "dimhash", new QFilter[] {modelDetailFilter}, null)){
            for (Row row : ds) {
                String dimhash = row.getString("dimhash");
                // Any invalid dimhash stops the whole summary with a KDBizException, since
                // matching on hash would otherwise be wrong.
                if (!AnalysisModelHashUtil.isValidDimhash(dimhash)) {
                    throw new KDBizException(String.format("detail model %s data's dimhash is empty " +
                                    "or length is not equal to 16, stop summary",
                            detailEntityNumber));
                }
                // Organisations are collected from every row, including rows beyond the limit.
                detailOrgIds.add(row.get(orgDimNumber));
                detailCount++;
                detailBloomFilter.put(dimhash);
                // 未超过限制时收集dimhash用于打标
                if (shoudTagSummary) {
                    // With a limit of 3 and five rows, rows 1 to 3 are added, row 4 turns tagging
                    // off without being added, and row 5 skips this block.
                    if (detailCount <= tagSummaryDetailCountLimit) {
                        dimhashSet.add(dimhash);
                    } else {
                        shoudTagSummary = false;
                    }
                }

                // dimhash存在重复, 记录重复值
                int dimhashIntValue = AnalysisModelHashUtil.dimhashToIntValue(dimhash);
                // If int value 42 appears on two rows, the first row sets it in detailBitSet and
                // the second row also sets it in detailDuplicateBitSet.
                if (detailBitSet.get(dimhashIntValue)) {
                    detailDuplicateBitSet.set(dimhashIntValue);
                }
                detailBitSet.set(dimhashIntValue);
            }
        }

        // Stored only on the over-limit path; summaryIncrementData uses the null or non-null state
        // of these thread-locals to choose its path.
        if (!shoudTagSummary) {
            // 当需要汇总表与明细表进行关联匹配时，存放布隆过滤器
            detailBloomFilterTL.set(detailBloomFilter);
            // 存放明细表重复的dimhash
            detailDuplicateBitSetTL.set(detailDuplicateBitSet);
        }
        // Stored on both paths, so both ORM inputs can split by organisation.
        detailOrgIdsTL.set(detailOrgIds);

        long costTime = System.currentTimeMillis() - startTime;
        if (costTime > 1000L) {
            logger.info("[FI-PA] build detail model {} data's dimhash bloomFilter cost {}ms, " +
                    "total detail count is {}", detailEntityNumber, costTime, detailCount);
        }
        // A true key means dimhashSet holds every detail dimhash.
        return new Pair<>(shoudTagSummary, dimhashSet);
    }

    /**
     * Reads the summary dimhashes in the organisation and current period and keeps those the
     * detail Bloom filter might contain as bits. A false positive only adds an extra bit, while a
     * true match is never dropped.
     */
    private void buildIncrementSummaryDataBitSet(SummaryCalculateBusinessDTO dto) {
        long startTime = System.currentTimeMillis();
        long summaryCount = 0L;
        // 处理汇总表
        QFilter summaryOrgPeriodQFilter = null;
        summaryOrgPeriodQFilter = buildOrgPeriodQFilter(dto, buildCurrentPeriodQFilter(dto));
        String summaryEntityNumber = dto.getSummaryEntityNum();
        BloomFilter<String> detailBloomFilter = detailBloomFilterTL.get();
        BitSet summaryBitSet = new BitSet(Integer.parseInt("FFFFFF", 16));
        try (DataSet ds = QueryServiceHelper.queryDataSet("querySummaryModelDimhash", summaryEntityNumber,
                "dimhash", new QFilter[] {summaryOrgPeriodQFilter}, null)){
            for (Row row : ds) {
                String dimhash = row.getString("dimhash");
                if (!AnalysisModelHashUtil.isValidDimhash(dimhash)) {
                    throw new KDBizException(String.format("summary model %s data's dimhash is empty " +
                                    "or length is not equal to 16, stop summary",
                            summaryEntityNumber));
                }
                // 布隆过滤器中不存在的，代表明细表没有相同数据，无需参与计算
                if (!detailBloomFilter.mightContain(dimhash)) {
                    continue;
                }
                summaryCount++;
                int dimhashIntValue = AnalysisModelHashUtil.dimhashToIntValue(dimhash);
                summaryBitSet.set(dimhashIntValue);
            }
        }
        // Read later by summaryIncrementData together with the duplicate bitset.
        summaryBitSetTL.set(summaryBitSet);
        long costTime = System.currentTimeMillis() - startTime;
        if (costTime > 1000L) {
            logger.info("[FI-PA] build summary model {} data's dimhash bitSet cost {}ms, " +
                    "total summary count is {}", summaryEntityNumber, costTime, summaryCount);
        }
    }

    /**
     * 根据dimhash给汇总数据打标，返回标记id
     */
    private String tagIncrementSummaryDataByDimhash(SummaryCalculateBusinessDTO dto, Set<String> dimhashSet) {
        // Marks the summary rows to recalculate by writing a new global id into fimportbatch. The
        // rows are chosen by the organisation and period scope and by the detail dimhashes, and
        // the id is returned for the summary input filter.
        long startTime = System.currentTimeMillis();
        String summaryEntityNumber = dto.getSummaryEntityNum();
        QFilter summaryOrgPeriodQFilter = null;
        summaryOrgPeriodQFilter = buildOrgPeriodQFilter(dto, buildCurrentPeriodQFilter(dto));
        String tagId = String.valueOf(DB.genGlobalLongId());
        // 拆分列表
        List<String[]> dimhashList = CollectionUtils.splitArray(dimhashSet.toArray(new String[] {}),
                20000);
        // Holds a single parameter set; executeBatchDB clears it after each statement, so each
        // chunk adds and runs exactly one.
        List<Object[]> params = new ArrayList<>(1);
        String orgFieldName = dto.getOrgDimNum();
        String periodFieldName = dto.getPeriodDimNum();
        for (String[] dimhashArr : dimhashList) {
            // The QFilter text is turned into SQL by putting "f" before the organisation and
            // period names to form column names. With an organisation dimension "org", for
            // example, each "org" becomes "forg". replaceAll treats the name as a regex and
            // replaces every occurrence in the text.
            String updateSql = String.format("update %s set %s=? where %s and %s in (%s) ",
                    dto.getSummaryEntityTable(), "fimportbatch",
                    (summaryOrgPeriodQFilter.toString().replaceAll(orgFieldName, "f" + orgFieldName))
                            .replaceAll(periodFieldName, "f" + periodFieldName),
                    "fdimhash", "'" + String.join("','", dimhashArr) + "'");
            // The only bound parameter is the tag id; the dimhash values are quoted inline in the
            // IN list.
            params.add(new Object[] {
                    tagId
            });
            // One UPDATE per chunk of up to 20000 dimhashes, so 45,000 hashes give three
            // statements.
            executeBatchDB(updateSql, params);
        }
        long costTime = System.currentTimeMillis() - startTime;
        if (costTime > 1000L) {
            logger.info("[FI-PA] tag summary model {} data cost {}ms", summaryEntityNumber, costTime);
        }
        // Returned even when no summary row matched, so the summary input then reads no tagged
        // rows.
        return tagId;
    }

    /**
     * Does nothing for an empty list, runs the batch on the "fias" route, and then clears the list
     * so callers can keep filling it.
     */
    private static void executeBatchDB(String sql, List<Object[]> params) {
        if (kd.bos.util.CollectionUtils.isEmpty(params)) {
            return;
        }
        DB.executeBatch(DBRoute.of("fias"), sql, params);
        params.clear();
    }

    /**
     * Builds the core graph. The detail input can be cut down by immediate summing, and the
     * summary input is limited by the tag id or the Bloom filter. Both are cogrouped on all
     * dimensions. Rows with the DETAIL collect status feed the detail status update, and rows with
     * the COLLECT status are returned for summary output.
     */
    private DataSetX summaryIncrementData(JobSession jobSession, SummaryCalculateBusinessDTO summaryCalculateDTO,
                                          String summaryTagId) {
        AnalysisModelConfigDTO modelConfigDTO = summaryCalculateDTO.getModelConfigDTO();
        OrmInput[] modelDetailOrmInputs = buildModelDetailOrmInput(summaryCalculateDTO);
        DataSetX modelDetailDataSetX = jobSession.fromInput(modelDetailOrmInputs);
        // 立即计算可直接汇总的明细数据
        BitSet summaryBitSet = summaryBitSetTL.get();
        BitSet detailDuplicateBitSet = detailDuplicateBitSetTL.get();
        // Both bitsets are set only when tagging was skipped, so this branch runs exactly on the
        // over-limit path.
        if (summaryBitSet != null && detailDuplicateBitSet != null) {
            modelDetailDataSetX = this.immediateSumCalDetailData(summaryBitSet, detailDuplicateBitSet,
                    modelDetailDataSetX, summaryCalculateDTO);
        }

        // A new period filter is built here, because buildModelSummaryOrmInput adds the tag
        // condition to the filter it receives.
        OrmInput[] modelSummaryOrmInputs = buildModelSummaryOrmInput(summaryCalculateDTO, summaryTagId,
                buildCurrentPeriodQFilter(summaryCalculateDTO));
        DataSetX modelSummaryDataSetX = jobSession.fromInput(modelSummaryOrmInputs);
        // 用明细dimhash的布隆过滤器过滤汇总数据
        BloomFilter<String> detailBloomFilter = detailBloomFilterTL.get();
        // Present only on the over-limit path; it drops summary rows whose dimhash is certainly
        // absent from the detail rows.
        if (detailBloomFilter != null) {
            modelSummaryDataSetX = modelSummaryDataSetX.filter(new DimhashFilterFunction(
                    modelSummaryDataSetX.getRowMeta(), detailBloomFilter));
        }

        // 做cogroup收集分组计算结果
        CoGroupDataSetX coGroupDataSetX = modelSummaryDataSetX.coGroup(modelDetailDataSetX,
                new SummarySumCoCroupFunction(modelSummaryDataSetX.getRowMeta(),
                        modelDetailDataSetX.getRowMeta(), modelConfigDTO.getAnalysisModelMeasure()));

        // 根据维度cogroup
        for (String number : summaryCalculateDTO.getDimensionNumberList()) {
            // Adds one key pair per dimension, under the same field name on both sides; the
            // cogroup output is then split by collect status into detail updates and returned
            // summary rows.
            coGroupDataSetX = coGroupDataSetX.on(number, number);
        }
        // 输出明细表状态更新
        this.outputUpdateDetailData(summaryCalculateDTO, coGroupDataSetX
                .filter(this.buildCollectStatusFilter(PACollectStatusEnum.DETAIL)));

        // 返回汇总结果，由调用方输出
        return coGroupDataSetX.filter(this.buildCollectStatusFilter(PACollectStatusEnum.COLLECT));
    }

    /**
     * Adds an immediate_sum flag of 0 to each detail row and lets
     * ImmediateSumCalDetailFlatMapFunction decide, with the two bitsets, which rows can be summed
     * without the summary table. Those rows are written at once, and the others go on to the
     * cogroup.
     */
    private DataSetX immediateSumCalDetailData(BitSet summaryBitSet, BitSet detailDuplicateBitSet,
                                               DataSetX modelDetailDataSetX,
                                               SummaryCalculateBusinessDTO summaryCalculateDTO) {
        AnalysisModelConfigDTO modelConfigDTO = summaryCalculateDTO.getModelConfigDTO();
        // The default value 0 means "not summed yet"; the flatMap function is expected to set 1 on
        // rows it handles.
        modelDetailDataSetX = modelDetailDataSetX.addFields(new Field[] {
                // flag: 1 表示数据可以立即计算，0 表示数据不可以立即计算
                new Field("immediate_sum", DataType.IntegerType)
        }, new Object[] {
                0
        });
        // Rows flagged 1 are split by collect status into detail status updates and summary
        // writes. Rows flagged 0 lose the extra column so that the cogroup sees only the detail
        // fields.
        DataSetX summaryResultDataSetX = modelDetailDataSetX.flatMap(new ImmediateSumCalDetailFlatMapFunction(
                summaryBitSet, detailDuplicateBitSet, modelDetailDataSetX.getRowMeta(),
                modelConfigDTO.getAnalysisModelMeasure()));
        // 立即计算结果 结果值1
        DataSetX immediateSummaryResultDataSetX = summaryResultDataSetX.filter("immediate_sum=1");
        // 更新明细表状态
        this.outputUpdateDetailData(summaryCalculateDTO, immediateSummaryResultDataSetX
                .filter(this.buildCollectStatusFilter(PACollectStatusEnum.DETAIL)));
        // 写入汇总表数据
        this.outputIncrementSummaryData(summaryCalculateDTO, immediateSummaryResultDataSetX
                .filter(this.buildCollectStatusFilter(PACollectStatusEnum.COLLECT)));
        // 返回明细表不能立即计算的部分
        return summaryResultDataSetX.filter("immediate_sum=0")
                .removeFields(new String[] {"immediate_sum"});
    }

    /**
     * Recalculates measures by account profit-and-loss type, then writes rows. If a dbstatus field
     * exists, 1 means insert and 2 means update. Without that field every row is inserted. It can
     * run twice in one job: once for immediate sums and once for cogroup results.
     */
    private void outputIncrementSummaryData(SummaryCalculateBusinessDTO summaryCalculateDTO,
                                            DataSetX incrementSummaryDataSetX) {
        AnalysisModelConfigDTO modelConfigDTO = summaryCalculateDTO.getModelConfigDTO();
        AnalysisModelTable analysisModelTable = modelConfigDTO.getAnalysisModelTable();
        AnalysisModelRowMetaBuilder rowMetaBuilder = new AnalysisModelRowMetaBuilder(modelConfigDTO.getAnalysisModel());
        AnalysisModelOutputBuilder outputBuilder = new AnalysisModelOutputBuilder(analysisModelTable);

        // 按科目损益类型计算度量
        incrementSummaryDataSetX = incrementSummaryDataSetX.map(new AccountPltypeCalcMeasureMapFunction(
                incrementSummaryDataSetX.getRowMeta(), modelConfigDTO));

        // 更新或插入增量数据到汇总表
        RowMeta insertSummaryRowMeta = rowMetaBuilder.buildInsertSummary();
        Output insertSummaryDbOutput = outputBuilder.buildInsertSummaryOutput(insertSummaryRowMeta);

        // A non-negative index means the incoming rows carry dbstatus; rows with any value other
        // than 1 or 2 are written by neither branch.
        if (incrementSummaryDataSetX.getRowMeta().getFieldIndex("dbstatus", false) >= 0) {
            // dbstatus, 1:insertSummary 2:updateSummary
            DataSetX addSumDataSetX = incrementSummaryDataSetX.filter("dbstatus=1");
            // BasicResultMapFunction reshapes each row to the insert row meta expected by the
            // summary output.
            DataSetX addSumResultDataSetX = addSumDataSetX.map(new BasicResultMapFunction(addSumDataSetX.getRowMeta(),
                    insertSummaryRowMeta));
            addSumResultDataSetX.output(insertSummaryDbOutput);

            // The update row meta includes the summary sharding fields from the model table.
            RowMeta updateSummaryRowMeta = rowMetaBuilder.buildUpdateSummary(analysisModelTable
                    .buildSummaryShardingFields());
            DataSetX updateSumDataSetX = incrementSummaryDataSetX.filter("dbstatus=2");
            DataSetX updateSumResultDataSetX = updateSumDataSetX.map(new BasicResultMapFunction(
                    updateSumDataSetX.getRowMeta(), updateSummaryRowMeta));
            // A separate output is built for updates, while the insert output from above is shared
            // by both branches.
            Output updateModelDbOutput = outputBuilder.buildUpdateSummaryOutput(updateSummaryRowMeta);
            updateSumResultDataSetX.output(updateModelDbOutput);
        } else {
            // Without dbstatus every row is treated as a new summary row.
            DataSetX addSumResultDataSetX = incrementSummaryDataSetX.map(new BasicResultMapFunction(
                    incrementSummaryDataSetX.getRowMeta(), insertSummaryRowMeta));
            addSumResultDataSetX.output(insertSummaryDbOutput);
        }
    }

    /**
     * 更新明细表的数据状态
     */
    private void outputUpdateDetailData(SummaryCalculateBusinessDTO summaryCalculateDTO, DataSetX detailDataSetX) {
        // Reshapes the rows to the detail status update layout, which includes the detail sharding
        // fields, and writes them to the detail table; it is used for cogroup results and for
        // immediate sums.
        AnalysisModelConfigDTO modelConfigDTO = summaryCalculateDTO.getModelConfigDTO();
        AnalysisModelTable analysisModelTable = modelConfigDTO.getAnalysisModelTable();
        AnalysisModelRowMetaBuilder rowMetaBuilder = new AnalysisModelRowMetaBuilder(modelConfigDTO.getAnalysisModel());
        AnalysisModelOutputBuilder outputBuilder = new AnalysisModelOutputBuilder(analysisModelTable);

        RowMeta updateDetailRowMeta = rowMetaBuilder.buildUpdateStatus(analysisModelTable.buildDetailShardingFields());
        DataSetX updateDetailResultDataSetX = detailDataSetX.map(new BasicResultMapFunction(
                detailDataSetX.getRowMeta(), updateDetailRowMeta));
        Output updateModelDetailDbOutput = outputBuilder.buildUpdateDetailOutput(updateDetailRowMeta);
        updateDetailResultDataSetX.output(updateModelDetailDbOutput);
    }

    /**
     * 明细表数据范围
     */
    private QFilter buildModelDetailQFilter(SummaryCalculateBusinessDTO summaryCalculateDTO,
                                            boolean includeOrgQFilter) {
        // The detail scope is rows whose operation status is UNUSED in the current period, with
        // the organisation condition added on request.
        QFilter qFilter = new QFilter("operationstatus", "=",
                OperationStatusEnum.UNUSED.getLongCode());
        QFilter periodQFilter = buildCurrentPeriodQFilter(summaryCalculateDTO);
        if (includeOrgQFilter) {
            QFilter orgQFilter = buildOrgQFilter(summaryCalculateDTO);
            return qFilter.and(orgQFilter).and(periodQFilter);
        }
        return qFilter.and(periodQFilter);
    }

    /**
     * 组织范围
     */
    private QFilter buildOrgQFilter(SummaryCalculateBusinessDTO summaryCalculateDTO) {
        // Lifts the organisation limit when the allocation rule shares across organisations or the
        // generate rule allows cross-organisation accounting; otherwise it limits to the log
        // config's organisation ids.
        AllocationRuleConfigDTO allocationRuleConfigDTO = (AllocationRuleConfigDTO) summaryCalculateDTO
                .getConfigDTOManager().getConfig(ConfigDTOEnum.ALLOCATION);
        // 如果为多组织分摊，不限组织
        if (allocationRuleConfigDTO != null) {
            AllocationRule allocationRule = allocationRuleConfigDTO.getAllocationRule();
            if (MultiOrgShareEnum.YES == allocationRule.getMultiOrgShare()) {
                return QFilter.of("1=1");
            }
        }
        GenerateRuleConfigDTO generateRuleConfigDTO = (GenerateRuleConfigDTO) summaryCalculateDTO
                .getConfigDTOManager().getConfig(ConfigDTOEnum.GENERATE);
        // 如果可以跨组织核算，不限组织
        if (null != generateRuleConfigDTO && generateRuleConfigDTO.getGenerateRule().getCrossOrg()) {
            // An always-true filter, so organisation is not limited.
            return QFilter.of("1=1");
        }
        String orgDimNumber = summaryCalculateDTO.getOrgDimNum();
        // Limits to the organisation ids of the current run's log config.
        return new QFilter(orgDimNumber, "in", summaryCalculateDTO.getLogConfigDTO().getOrgIds());
    }

    /**
     * Builds a new filter on each call; a null period gives an always-true "1 = 1" filter instead
     * of a period condition.
     */
    private QFilter buildCurrentPeriodQFilter(SummaryCalculateBusinessDTO summaryCalculateDTO) {
        String periodDimNumber = summaryCalculateDTO.getPeriodDimNum();
        // 当前核算期间
        Object periodId = summaryCalculateDTO.getLogConfigDTO().getPeriod();
        if (periodId == null) {
            // 恒真
            return new QFilter("1", "=", 1);
        }
        return new QFilter(periodDimNumber, "=", periodId);
    }

    /**
     * 组织与期间范围
     */
    private QFilter buildOrgPeriodQFilter(SummaryCalculateBusinessDTO summaryCalculateDTO, QFilter periodQFilter) {
        // Every caller in this class passes a non-null period filter, so the result is the
        // organisation and period conditions combined.
        QFilter orgQFilter = buildOrgQFilter(summaryCalculateDTO);
        if (periodQFilter != null) {
            return orgQFilter.and(periodQFilter);
        }
        return orgQFilter;
    }

    /**
     * Builds the detail ORM inputs. When detail organisations are known, the organisation-free
     * scope is split by those organisations with the configured maximum per input. Otherwise one
     * input uses the full organisation filter.
     */
    private OrmInput[] buildModelDetailOrmInput(SummaryCalculateBusinessDTO summaryCalculateDTO) {
        AnalysisModelConfigDTO modelConfigDTO = summaryCalculateDTO.getModelConfigDTO();
        String modelDetailEntityNumber = summaryCalculateDTO.getDetailEntityNum();
        String fields = processModelDetailFields(modelConfigDTO);
        QFilter[] includeOrgQFilters = null;
        Set<Object> detailOrgIds = detailOrgIdsTL.get();
        // 明细表存在组织时，按明细表的组织分批拆分输入
        if (detailOrgIds != null && !detailOrgIds.isEmpty()) {
            // 不含组织的过滤条件
            QFilter excludeOrgQFilter = buildModelDetailQFilter(summaryCalculateDTO, false);
            // The configured cap on organisations per input, handed to
            // PAFilterHelper.splitQFilters.
            int maxOrgInputCount = PACustomParamHelper.getMaxOrgInputCount();
            String orgDimNumber = summaryCalculateDTO.getOrgDimNum();
            includeOrgQFilters = PAFilterHelper.splitQFilters(excludeOrgQFilter, orgDimNumber,
                    detailOrgIds.toArray(), maxOrgInputCount);
        } else {
            // Used when the model has no dimhash or no detail row was found, because no
            // organisation values were collected then.
            QFilter includeOrgQFilter = buildModelDetailQFilter(summaryCalculateDTO, true);
            includeOrgQFilters = new QFilter[] {
                    includeOrgQFilter
            };
        }
        List<OrmInput> ormInputList = new ArrayList<>(includeOrgQFilters.length);
        for (QFilter qFilter : includeOrgQFilters) {
            // Each filter becomes its own OrmInput under this class's algo key, and fromInput
            // reads them all as one dataset.
            ormInputList.add(new OrmInput(ALGO_KEY, modelDetailEntityNumber, fields, qFilter.toArray()));
        }
        return ormInputList.toArray(new OrmInput[] {});
    }

    /**
     * Builds the summary ORM inputs over the current period, adding the importbatch tag condition
     * when a tag id exists, and split by detail organisations in the same way as the detail input.
     */
    private OrmInput[] buildModelSummaryOrmInput(SummaryCalculateBusinessDTO summaryCalculateDTO, String summaryTagId,
                                                 QFilter periodQFilter) {
        AnalysisModelConfigDTO modelConfigDTO = summaryCalculateDTO.getModelConfigDTO();
        String modelEntityNumber = summaryCalculateDTO.getSummaryEntityNum();
        String fields = processModelSummaryFields(modelConfigDTO.getAnalysisModel());
        // A blank tag id means no tagging happened, so summary rows are not limited by
        // importbatch.
        if (StringUtils.isNotBlank(summaryTagId)) {
            periodQFilter.and("importbatch", "=", summaryTagId);
        }
        QFilter[] includeOrgQFilters = null;
        Set<Object> detailOrgIds = detailOrgIdsTL.get();
        // 根据明细表中的组织id，拆分组织范围
        if (detailOrgIds != null && !detailOrgIds.isEmpty()) {
            int maxOrgInputCount = PACustomParamHelper.getMaxOrgInputCount();
            String orgDimNumber = summaryCalculateDTO.getOrgDimNum();
            // Splitting by detail organisations limits summary reads to organisations that
            // actually have detail rows.
            includeOrgQFilters = PAFilterHelper.splitQFilters(periodQFilter, orgDimNumber,
                    detailOrgIds.toArray(), maxOrgInputCount);
        } else {
            // Without collected organisations, the general organisation scope is used instead.
            QFilter includeOrgQFilter = periodQFilter.and(buildOrgQFilter(summaryCalculateDTO));
            includeOrgQFilters = new QFilter[] {
                    includeOrgQFilter
            };
        }
        List<OrmInput> ormInputList = new ArrayList<>(includeOrgQFilters.length);
        for (QFilter qFilter : includeOrgQFilters) {
            ormInputList.add(new OrmInput(ALGO_KEY, modelEntityNumber, fields, qFilter.toArray()));
        }
        return ormInputList.toArray(new OrmInput[] {});
    }

    private String processModelSummaryFields(DynamicObject analysisModel) {
        List<String> fieldList = ModelUtil.getModelFieldList(analysisModel);
        return String.join(",", fieldList);
    }

    /**
     * Takes the model's detail fields and drops source, log and timestamp fields that summing does
     * not need; names not in the list are ignored by List.remove.
     */
    private String processModelDetailFields(AnalysisModelConfigDTO modelConfigDTO) {
        List<String> fieldList = ModelUtil.getModelDetailFieldList(modelConfigDTO.getAnalysisModel());
        // 删除汇总无需使用的字段
        fieldList.remove("sourceformid");
        fieldList.remove("sourcebillid");
        fieldList.remove("execlogid");
        fieldList.remove("subexeclogid");
        fieldList.remove("execparentbillid");
        fieldList.remove("createstamp");
        return String.join(",", fieldList);
    }

    /**
     * Builds a filter expression such as "collectstatus=N" from the enum's long code, for
     * DataSetX.filter.
     */
    private String buildCollectStatusFilter(PACollectStatusEnum collectStatus) {
        return String.format("%s=%d",
                "collectstatus",
                collectStatus.getLongCode());
    }

}
