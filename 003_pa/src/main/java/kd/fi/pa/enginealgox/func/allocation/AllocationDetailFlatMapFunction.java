/*
 * Splits each source row of an allocation run into detail rows: one row per matched receiver
 * carrying its share of the sender's amount, one negative offset row cancelling the sent amount,
 * and, unless the model table's isUseCk flag is set, a copy of the source row reduced by that
 * amount. flatMap drives the flow: it finds receivers through the shared
 * ReceiverRelateGroupWrapper, reads each receiver's percentage, and looks up the sender
 * organization's rate. It then calls createAllocationData, createOffsetData and updateSummaryData
 * in that order. The amount from TailDifferenceProcessor is added to one receiver's row, and every
 * output row uses the source layout plus seven bookkeeping fields.
 */
package kd.fi.pa.enginealgox.func.allocation;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.FlatMapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.util.CollectionUtils;
import kd.fi.pa.algox.PAIdCreator;
import kd.fi.pa.algox.PARowMetaBuilder;
import kd.fi.pa.algox.PARowXProcessor;
import kd.fi.pa.engine.executor.allocation.TailDifferenceProcessor;
import kd.fi.pa.engine.model.AllocationRule;
import kd.fi.pa.engine.warpper.ReceiverRelateGroupWrapper;
import kd.fi.pa.enginealgox.model.business.AllocationBusinessDTO;
import kd.fi.pa.enginealgox.model.config.AllocationRuleConfigDTO;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;
import kd.fi.pa.enginealgox.model.job.AllocationJobDTO;
import kd.fi.pa.enums.AllocationFlagEnum;
import kd.fi.pa.enums.DataStatusEnum;
import kd.fi.pa.enums.OperationStatusEnum;
import kd.fi.pa.enums.PACollectStatusEnum;
import kd.fi.pa.model.anamodel.AnalysisModelDimension;
import kd.fi.pa.model.anamodel.AnalysisModelMeasure;
import kd.fi.pa.model.anamodel.Measure;
import kd.fi.pa.utils.AnalysisModelHashUtil;

public class AllocationDetailFlatMapFunction extends FlatMapFunction {

    private static final long serialVersionUID = -3757237256159324480L;

    /**
     * Receiver share rates are percentages, so allocated amounts are divided by this; send rates
     * are fractions in (0, 1] and are not.
     */
    private static final BigDecimal oneHundred = new BigDecimal(100);

    private final PARowMetaBuilder rowMetaBuilder;
    private final PARowMetaBuilder resultRowMetaBuilder;
    private final PAIdCreator idCreator;

    private final Long executionLogId;
    private final Long ruleExecutionLogId;
    /**
     * Maps a sender organization id to the fraction of its amounts that is allocated;
     * getOrgSendRate looks it up for each row.
     */
    private final Map<Long, BigDecimal> orgToSendRateMap;
    private final List<String> modelHashDimensionNumberList;
    /**
     * The LinkedHashSet drops duplicates from the configured list and keeps its order, which is
     * the order of tail-difference processing. Model measures outside this set are written as zero
     * in allocation and offset rows.
     */
    private final LinkedHashSet<String> allocationMeasureNumberSet;
    private final Map<String, Measure> modelMeasureMap;
    private final ReceiverRelateGroupWrapper receiverRelateGroupWrapper;
    /**
     * Maps a source measure number to the derived measures that updateSummaryData reduces by the
     * same sent amount.
     */
    private final Map<String, Set<String>> ordCalMeaMappingMap;

    /**
     * May be null, in which case no receiver row is held back for tail difference.
     */
    private final TailDifferenceProcessor tailDifferenceProcessor;
    private final boolean allocationFlag;
    private final int rowCount;
    private final Map<String, Map<String, Object>> allocationFlagMap;
    private final boolean useCk;
    private final String orgDimNumber;

    /**
     * Reads log ids, rate tables, measure settings and flag settings from the DTOs once, so
     * flatMap only does per-row work.
     */
    public AllocationDetailFlatMapFunction(RowMeta rowMeta,
                                           AllocationBusinessDTO allocationBusinessDTO,
                                           AllocationJobDTO allocationJobDTO,
                                           ReceiverRelateGroupWrapper receiverRelateGroupWrapper,
                                           TailDifferenceProcessor tailDifferenceProcessor) {
        LogConfigDTO logConfigDTO = allocationBusinessDTO.getLogConfigDTO();
        AnalysisModelConfigDTO modelConfigDTO = allocationBusinessDTO.getModelConfigDTO();
        AllocationRuleConfigDTO allocationRuleConfigDTO = allocationBusinessDTO.getAllocationRuleConfigDTO();
        AllocationRule allocationRule = allocationRuleConfigDTO.getAllocationRule();

        AnalysisModelDimension analysisModelDimension = modelConfigDTO.getAnalysisModelDimension();
        AnalysisModelMeasure analysisModelMeasure = modelConfigDTO.getAnalysisModelMeasure();

        this.executionLogId = logConfigDTO.getExecutionLogId();
        this.ruleExecutionLogId = logConfigDTO.getRuleExecutionLogId();
        this.orgToSendRateMap = allocationJobDTO.getOrgToSendRateMap();
        this.allocationMeasureNumberSet = new LinkedHashSet<>(allocationRuleConfigDTO.getAllocationMeasureNumberList());
        this.receiverRelateGroupWrapper = receiverRelateGroupWrapper;

        this.modelHashDimensionNumberList = analysisModelDimension.getHashDimensionNumberList();
        this.modelMeasureMap = analysisModelMeasure.getMeasureMap();
        this.ordCalMeaMappingMap = analysisModelMeasure.getOrdCalcMeasureMap();

        this.rowMetaBuilder = new PARowMetaBuilder(rowMeta);
        // initResultRowMetaBuilder reads rowMetaBuilder, so that field must be assigned first.
        this.resultRowMetaBuilder = initResultRowMetaBuilder();

        this.idCreator = new PAIdCreator();

        // 尾差
        this.tailDifferenceProcessor = tailDifferenceProcessor;

        // Flag entries are applied only when this is set; rowCount bounds the keys "1" to rowCount
        // read from allocationFlagMap.
        this.allocationFlag = allocationRule.isAddShareFlag();
        this.rowCount = allocationRuleConfigDTO.getAllocationFlagEntryCount();
        this.allocationFlagMap = allocationRuleConfigDTO.getAllocationFlagMap();
        this.useCk = allocationBusinessDTO.getModelConfigDTO().getAnalysisModelTable().isUseCk();
        this.orgDimNumber = analysisModelDimension.getOrgDim().getNumber();
    }

    @Override
    public void flatMap(RowX sourceRowX, Collector collector) {
        // 未找到接受方规则则，该数据不参与分摊计算
        if (receiverRelateGroupWrapper.isEmpty()) {
            // With no receiver rules nothing at all is collected for the row, not even the reduced
            // source row.
            return;
        }

        PARowXProcessor sourceRowXProcessor = rowMetaBuilder.create(sourceRowX);
        // 接受方规则查找，不满足条件的不参与分摊计算
        List<Map<String, String>> receiverList = receiverRelateGroupWrapper.achieveReceiver(sourceRowXProcessor);
        if (CollectionUtils.isEmpty(receiverList)) {
            return;
        }

        // Rates are parsed from the receivers' sharerate strings; new BigDecimal throws on a value
        // that is not a number.
        List<BigDecimal> receiverRates = getReceiverRates(receiverList);

        // 发送方存在于组织分摊系数表，获取对应发送方的分摊比例
        BigDecimal sendRate = getOrgSendRate(sourceRowXProcessor);
        // getOrgSendRate returns zero for an organization missing from the rate table or with a
        // non-positive rate, so such rows produce no output.
        if (sendRate.compareTo(BigDecimal.ZERO) <= 0) {
            return;
        }

        // 生成分摊数据
        createAllocationData(sourceRowXProcessor, sendRate, collector, receiverList, receiverRates);
        // 生成分摊负数据
        createOffsetData(sourceRowXProcessor, sendRate, collector);
        // 计算分摊金额，修改原始数据中对应度量的金额，CK则不需要该操作
        if(!useCk) {
            // Writes the source row back with the sent amount removed; when useCk is set this row
            // is not emitted, so only detail and offset rows are produced.
            updateSummaryData(sourceRowXProcessor, sendRate, collector);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.resultRowMetaBuilder.getRowMeta();
    }

    /**
     * Collects one rate per receiver from its sharerate entry, in receiver order;
     * createAllocationData reads the rate at the same index as the receiver.
     */
    private List<BigDecimal> getReceiverRates(List<Map<String, String>> receiverList) {
        List<BigDecimal> receiverRates = new ArrayList<>(receiverList.size());

        for(int i = 0; i < receiverList.size(); i++) {
            Map<String, String> receiverMap = receiverList.get(i);
            for (Map.Entry<String, String> entry : receiverMap.entrySet()) {
                String key = entry.getKey();
                if ("sharerate".equals(key)) {
                    receiverRates.add(new BigDecimal(entry.getValue()));
                    break;
                }
            }
        }
        return receiverRates;
    }

    /**
     * For each receiver, converts the source row into the result layout, applies flag dimensions
     * and then receiver dimensions, and sets each allocated measure to sender amount × send rate ×
     * receiver rate / 100. Example at precision 2: 1000.00 at send rate 0.6 gives 600.00; receiver
     * rates 33.33, 33.33 and 33.34 give 199.98, 199.98 and 200.04. Rows whose allocated measures
     * are all zero are dropped.
     */
    private void createAllocationData(PARowXProcessor sourceRowXProcessor, BigDecimal sendRate,
                                      Collector collector, List<Map<String, String>> receiverList,
                                      List<BigDecimal> receiverRates) {
        Date curDate = new Date();
        Map<String, BigDecimal> ordAllocateMeasureAmountMap = new HashMap<>(this.allocationMeasureNumberSet.size());
        Map<String, List<BigDecimal>> receiverAmtMap = new HashMap<>(this.allocationMeasureNumberSet.size());
        // -1 never equals a loop index, so without a processor every non-zero receiver row is
        // collected directly.
        int tailDifferenceReceiverIndex = tailDifferenceProcessor == null ? -1
                : tailDifferenceProcessor.getTailDifferenceReceiverIndex(receiverRates);

        PARowXProcessor tailDifferenceReceiverRowXProcessor = null;
        Object summaryId = sourceRowXProcessor.getValue("id");
        for (int i = 0;i < receiverList.size();i++) {
            long detailId = this.idCreator.getId();
            // Each receiver row is built from its own createConversion call on the source row.
            PARowXProcessor resultRowXProcessor = this.resultRowMetaBuilder.createConversion(sourceRowXProcessor);

            // 处理分摊标识
            processAllocationFlagDimensionValue(resultRowXProcessor);

            // 处理分摊标识后处理接收方维度值
            processAllocateDimensionValue(receiverList.get(i), resultRowXProcessor);

            // Stays true only if every allocated measure rounds to zero; if no model measure is in
            // the allocation set it also stays true and the row is dropped.
            boolean allMeasureZero = true;
            for (String measureNumber : this.modelMeasureMap.keySet()) {
                if (this.allocationMeasureNumberSet.contains(measureNumber)) {
                    // 原始金额 * 发送方分摊比例，按照度量精度四舍五入
                    BigDecimal ordAllocateMeasureAmount = ordAllocateMeasureAmountMap.computeIfAbsent(measureNumber,
                            key -> calculateOffsetAmt((BigDecimal) sourceRowXProcessor.getValue(key), measureNumber, sendRate));
                    // 原始分摊金额 * 分摊比例 / 100，按照度量精度四舍五入
                    BigDecimal allocatedMeasureAmount = calculateAllocateAmt(ordAllocateMeasureAmount, receiverRates.get(i), measureNumber);

                    // 记录每个接受方的分摊值，计算尾差
                    List<BigDecimal> receiverAmts = receiverAmtMap.computeIfAbsent(measureNumber, key -> new ArrayList<>(receiverRates.size()));
                    // Amounts are appended in receiver order, including the held-back receiver, so
                    // the list lines up with receiverRates for calculateTailDifference.
                    receiverAmts.add(allocatedMeasureAmount);

                    // 只要有1个度量不为0，就认为这一行不为0，需生成该行数据
                    if (allocatedMeasureAmount.compareTo(BigDecimal.ZERO) != 0) {
                        allMeasureZero = false;
                    }

                    resultRowXProcessor.updateValue(measureNumber, allocatedMeasureAmount);
                } else {
                    // Measures not being allocated are zeroed so the detail row carries only the
                    // allocated amount.
                    resultRowXProcessor.updateValue(measureNumber, BigDecimal.ZERO);
                }
            }

            // Allocation rows get status ALLOCATE and UNUSED and summaryid 0, unlike the offset
            // row, which keeps the source id in summaryid; each row gets its own id from
            // idCreator.
            RowX allocationRowX = resultRowXProcessor
                    .updateValue("id", detailId)
                    .updateValue("collectstatus", PACollectStatusEnum.DETAIL.getLongCode())
                    .updateValue("datastatus", DataStatusEnum.ALLOCATE.getLongCode())
                    .updateValue("operationstatus", OperationStatusEnum.UNUSED.getLongCode())
                    .updateValue("del", -1L)
                    .updateValue("createtime", curDate)
                    .updateValue("summaryid", 0L)
                    .updateValue("sourceformid", " ")
                    .updateValue("sourcebillid", 0L)
                    .updateValue("execlogid", executionLogId)
                    .updateValue("subexeclogid", ruleExecutionLogId)
                    // 同一原始单据id，同一分摊单据id
                    .updateValue("execparentbillid", summaryId)
                    .updateValue("createstamp", curDate.getTime())
                    .getRowX();

            // 存在dimhash字段时重新计算维度hash
            int index = resultRowXProcessor.getRowMeta().getFieldIndex("dimhash", false);
            // Receiver dimension values replaced the sender's, so the hash is recomputed from the
            // hash dimension list.
            if(index >= 0) {
                allocationRowX.set(index, AnalysisModelHashUtil.calculateDimHash(resultRowXProcessor.getRowMeta(), allocationRowX, this.modelHashDimensionNumberList));
            }

            // 尾差接受方单独处理
            if (tailDifferenceReceiverIndex != i) {
                // 只有当该行度量被全为0时才进行过滤，当某一度量不为0时，该行数据都需要生成
                if (!allMeasureZero) {
                    collector.collect(allocationRowX);
                }
            } else {
                // 记录尾差接受方信息
                tailDifferenceReceiverRowXProcessor = resultRowXProcessor;
            }
        }

        // Runs after the loop so receiverAmtMap holds every receiver's rounded amount.
        processAllocateTailDifference(tailDifferenceReceiverRowXProcessor, collector, receiverRates, ordAllocateMeasureAmountMap, receiverAmtMap);
    }

    /**
     * Writes allocation flag dimensions for entries keyed "1" to rowCount: a SENDER entry copies
     * the row's current value of sourcedimnumber into targetdimnumber, and a VALUE entry writes
     * its fixed value. It runs before receiver dimensions are applied, so SENDER entries still
     * read the sender's values; a later entry or a receiver value for the same dimension
     * overwrites an earlier one. Missing keys are skipped.
     */
    private void processAllocationFlagDimensionValue(PARowXProcessor resultRowXProcessor) {
        if(!this.allocationFlag) {
            return;
        }

        if (allocationFlagMap == null || allocationFlagMap.isEmpty()) {
            return;
        }

        for(int i = 1;i <= rowCount; i++) {
            String key = String.valueOf(i);
            Map<String, Object> valueMap = allocationFlagMap.get(key);
            if(valueMap != null) {
                String flagType = (String)valueMap.get("flagtype");
                String targetDimNumber = (String)valueMap.get("targetdimnumber");
                String sourceDimNumber = (String)valueMap.get("sourcedimnumber");
                Object value = valueMap.get("value");

                if(StringUtils.equals(AllocationFlagEnum.SENDER.getCode(), flagType) && !StringUtils.isEmpty(sourceDimNumber)) {
                    Object sourceValue = resultRowXProcessor.getValue(sourceDimNumber);
                    resultRowXProcessor.updateValue(targetDimNumber, sourceValue);
                }

                if(StringUtils.equals(AllocationFlagEnum.VALUE.getCode(), flagType) && value != null) {
                    resultRowXProcessor.updateValue(targetDimNumber, value);
                }
            }
        }
    }

    /**
     * Copies each receiver dimension onto the row, skipping sharerate. Example: if the row holds
     * 1001L and the receiver gives "2002", 2002L is written; if the current value is not a Long or
     * the string is blank, the string is written as-is. Long.valueOf throws on a non-numeric
     * string.
     */
    private void processAllocateDimensionValue(Map<String, String> receiverMap, PARowXProcessor resultRowXProcessor) {
        for (Map.Entry<String, String> entry : receiverMap.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if ("sharerate".equals(key)) {
                continue;
            }

            // 原维度值为长整型且接收方值非空时，转换为Long后写入
            if (!(resultRowXProcessor.getValue(key) instanceof Long) || StringUtils.isBlank(value)) {
                resultRowXProcessor.updateValue(key, value);
            } else {
                resultRowXProcessor.updateValue(key, Long.valueOf(value));
            }
        }
    }

    /**
     * Adds the amount from calculateTailDifference to each allocated measure of the held-back row,
     * using all receivers' rates, their rounded amounts and the sender total, then collects the
     * row unless every adjusted measure is zero.
     */
    private void processAllocateTailDifference(PARowXProcessor tailDifferenceReceiverRowXProcessor,
                                               Collector collector,
                                               List<BigDecimal> receiverRates,
                                               Map<String, BigDecimal> ordAllocateMeasureAmountMap,
                                               Map<String, List<BigDecimal>> receiverAmtMap) {
        // Null when no processor was given or when the chosen index matched no receiver.
        if (tailDifferenceReceiverRowXProcessor == null) {
            return;
        }

        boolean allMeasureZero = true;
        for (String measureNumber : this.allocationMeasureNumberSet) {

            // 计算尾差
            BigDecimal tailDifferenceAmount = tailDifferenceProcessor.calculateTailDifference(receiverRates, receiverAmtMap.get(measureNumber), ordAllocateMeasureAmountMap.get(measureNumber));

            // 尾差 + 原始分摊值
            BigDecimal ordMeasureAmount = (BigDecimal) tailDifferenceReceiverRowXProcessor.getValue(measureNumber);
            BigDecimal finalMeasureAmount = ordMeasureAmount.add(tailDifferenceAmount);

            if (finalMeasureAmount.compareTo(BigDecimal.ZERO) != 0) {
                allMeasureZero = false;
            }

            tailDifferenceReceiverRowXProcessor.updateValue(measureNumber, finalMeasureAmount);
        }

        // 只有当该行度量被全为0时才进行过滤，当某一度量不为0时，该行数据都需要生成
        if (!allMeasureZero) {
            collector.collect(tailDifferenceReceiverRowXProcessor.getRowX());
        }
    }

    /**
     * Emits one row per source row that cancels the sent amount: each allocated measure becomes
     * the negated source amount × send rate, computed by the same calculateOffsetAmt as the
     * receivers' total, e.g. 1000.00 at 0.6 gives -600.00; other measures are zero.
     */
    private void createOffsetData(PARowXProcessor sourceRowXProcessor, BigDecimal sendRate, Collector collector) {
        PARowXProcessor resultRowXProcessor =  this.resultRowMetaBuilder.createConversion(sourceRowXProcessor);

        long detailId = this.idCreator.getId();
        Object summaryId = sourceRowXProcessor.getValue("id");
        Date curDate = new Date();
        for (String measureNumber : this.modelMeasureMap.keySet()) {
            if (this.allocationMeasureNumberSet.contains(measureNumber)) {
                // 原始金额 * 发送方分摊比例，按照度量精度四舍五入
                BigDecimal measureAmount = (BigDecimal) resultRowXProcessor.getValue(measureNumber);
                BigDecimal offsetMeasureAmount = calculateOffsetAmt(measureAmount, measureNumber, sendRate);
                // 冲减金额取负数
                resultRowXProcessor.updateValue(measureNumber, offsetMeasureAmount.negate());
            } else {
                resultRowXProcessor.updateValue(measureNumber, BigDecimal.ZERO);
            }
        }

        // Marked OFF_ALLOCATE and USED, and linked to the source row through summaryid as well as
        // execparentbillid.
        RowX offSetRowX = resultRowXProcessor
                .updateValue("id", detailId)
                .updateValue("collectstatus", PACollectStatusEnum.DETAIL.getLongCode())
                .updateValue("datastatus", DataStatusEnum.OFF_ALLOCATE.getLongCode())
                .updateValue("operationstatus", OperationStatusEnum.USED.getLongCode())
                .updateValue("del", -1L)
                .updateValue("createtime", curDate)
                .updateValue("summaryid", summaryId)
                .updateValue("sourceformid", " ")
                .updateValue("sourcebillid", 0L)
                .updateValue("execlogid", executionLogId)
                .updateValue("subexeclogid", ruleExecutionLogId)
                // 同一原始单据id，同一分摊单据id
                .updateValue("execparentbillid", summaryId)
                .updateValue("createstamp", curDate.getTime())
                .getRowX();
        // 存在dimhash字段时重新计算维度hash
        int index = resultRowXProcessor.getRowMeta().getFieldIndex("dimhash", false);
        if(index >= 0) {
            offSetRowX.set(index, AnalysisModelHashUtil.calculateDimHash(resultRowXProcessor.getRowMeta(), offSetRowX, this.modelHashDimensionNumberList));
        }
        collector.collect(offSetRowX);
    }

    /**
     * Emits the source row with each allocated measure reduced by the sent amount, e.g. 1000.00 at
     * rate 0.6 becomes 400.00, while a rate of 1 leaves zero. Derived measures listed for that
     * measure in ordCalMeaMappingMap are reduced by the same amount; derived values that are null
     * are left alone.
     */
    private void updateSummaryData(PARowXProcessor sourceRowXProcessor, BigDecimal sendRate, Collector collector) {
        Long orgId = (Long)sourceRowXProcessor.getValue(this.orgDimNumber);
        PARowXProcessor resultRowXProcessor = this.resultRowMetaBuilder.createConversion(sourceRowXProcessor);
        for (String ordMeasureNumber : this.allocationMeasureNumberSet) {
            // 原始金额 * 发送方分摊比例，按照度量精度四舍五入
            BigDecimal ordMeasureAmount = (BigDecimal) resultRowXProcessor.getValue(ordMeasureNumber);
            BigDecimal offsetMeasureAmount = calculateOffsetAmt(ordMeasureAmount, ordMeasureNumber, sendRate);
            resultRowXProcessor.updateValue(ordMeasureNumber, ordMeasureAmount.subtract(offsetMeasureAmount));

            // 更新衍生度量数据
            Set<String> calMeasureSet = this.ordCalMeaMappingMap.get(ordMeasureNumber);
            if (calMeasureSet == null) {
                continue;
            }
            for (String calMeasureNumber : calMeasureSet) {
                BigDecimal calMeasureAmount = (BigDecimal) resultRowXProcessor.getValue(calMeasureNumber);
                if(calMeasureAmount == null) {
                    continue;
                }
                // 衍生度量需要减去原始计算度量对应的值
                resultRowXProcessor.updateValue(calMeasureNumber, calMeasureAmount.subtract(offsetMeasureAmount));
            }
        }
        collector.collect(resultRowXProcessor.getRowX());
    }

    /**
     * Rounds half-up to the measure's precision inside the division: 600.00 × 33.33 / 100 = 199.98
     * at precision 2. The measure must be a key of modelMeasureMap.
     */
    private BigDecimal calculateAllocateAmt(BigDecimal amt, BigDecimal allocateRate, String measureNumber) {
        Integer precision = modelMeasureMap.get(measureNumber).getPrecision();
        return amt.multiply(allocateRate).divide(oneHundred, precision, RoundingMode.HALF_UP);
    }

    // 求被分摊后金额
    private BigDecimal calculateOffsetAmt(BigDecimal amt, String measureNumber, BigDecimal sendRate) {
        // 如果分摊比例大于等于100%，被分摊后金额为原度量值
        if(sendRate.compareTo(BigDecimal.ONE) >= 0) {
            // At a full rate the amount is returned without rescaling, so it keeps the scale the
            // source had.
            return amt;
        }

        // 否则根据组织分摊表进行计算
        Integer precision = modelMeasureMap.get(measureNumber).getPrecision();
        // Example: 1234.567 × 0.5 = 617.2835, rounded to 617.28 at precision 2.
        return amt.multiply(sendRate).setScale(precision, RoundingMode.HALF_UP);
    }

    /**
     * Clamps the organization's rate to [0, 1]: missing or non-positive gives 0 so the row is
     * skipped, 1.2 gives 1, and 0.6 stays 0.6.
     */
    private BigDecimal getOrgSendRate(PARowXProcessor sourceRowXProcessor) {
        Long orgId = (Long)sourceRowXProcessor.getValue(this.orgDimNumber);
        BigDecimal sendRate = this.orgToSendRateMap.get(orgId);
        if (sendRate == null || sendRate.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO;
        } else if (sendRate.compareTo(BigDecimal.ONE) >= 0) {
            return BigDecimal.ONE;
        } else {
            return sendRate;
        }
    }

    /**
     * Extends the source layout with seven bookkeeping fields; allocation, offset and summary rows
     * are all converted into this layout.
     */
    private PARowMetaBuilder initResultRowMetaBuilder() {
        Field summaryIdField = new Field("summaryid", DataType.LongType);
        Field sourceBillIdField = new Field("sourcebillid", DataType.LongType);
        Field sourceFormIdField = new Field("sourceformid", DataType.StringType);
        Field execLogIdField = new Field("execlogid", DataType.LongType);
        Field subExecLogIdField = new Field("subexeclogid", DataType.LongType);
        Field execParentBillId = new Field("execparentbillid", DataType.LongType);
        Field createStamp= new Field("createstamp", DataType.LongType);
        return rowMetaBuilder.addFields(summaryIdField, sourceBillIdField, sourceFormIdField, execLogIdField,
                subExecLogIdField, execParentBillId, createStamp);
    }
}
