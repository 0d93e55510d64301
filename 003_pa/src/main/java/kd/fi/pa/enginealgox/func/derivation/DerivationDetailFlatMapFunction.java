/*
 * Turns each summary row into derivation detail rows. The derivation processor is asked for a
 * result, and a miss emits nothing. On a hit it emits the derived detail row and then an offset
 * row that negates the summary's derivation measures. When the model table does not use ck, it
 * also emits the summary row with its original measures zeroed and their calculated measures
 * reduced. All emitted rows share one result row meta: the summary meta plus link and log fields,
 * exposed through getResultRowMeta. Ids come from one PAIdCreator, and the log ids are read once
 * at construction.
 */
package kd.fi.pa.enginealgox.func.derivation;

import java.math.BigDecimal;
import java.util.Date;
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
import kd.fi.pa.algox.PAIdCreator;
import kd.fi.pa.algox.PARowMetaBuilder;
import kd.fi.pa.algox.PARowXProcessor;
import kd.fi.pa.engine.executor.derivation.DerivationProcessor;
import kd.fi.pa.engine.executor.derivation.DerivationResult;
import kd.fi.pa.enginealgox.model.business.DerivationBusinessDTO;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;
import kd.fi.pa.enums.DataStatusEnum;
import kd.fi.pa.enums.OperationStatusEnum;
import kd.fi.pa.enums.PACollectStatusEnum;
import kd.fi.pa.model.anamodel.AnalysisModelDimension;
import kd.fi.pa.model.anamodel.AnalysisModelMeasure;
import kd.fi.pa.utils.AnalysisModelHashUtil;

/**
 * @Description 推算明细FLatMap算子
 */
public class DerivationDetailFlatMapFunction extends FlatMapFunction {

    private static final long serialVersionUID = -6043464275145944722L;

    private final PARowMetaBuilder summaryRowMetaBuilder;

    private final PARowMetaBuilder resultRowMetaBuilder;

    private final PAIdCreator idCreator;

    private final Long executionLogId;

    private final Long ruleExecutionLogId;

    private final List<String> modelMeasureNumberList;

    private final List<String> modelHashDimensionNumberList;

    /**
     * Ordinary measure numbers kept in model order. They serve as the membership test for which
     * measures carry derived amounts, and as the iteration order when the summary row is updated.
     */
    private final LinkedHashSet<String> derivationMeasureNumberSet;

    /**
     * Maps an ordinary measure number to the calculated measures that depend on it. It is read
     * only in updateSummaryData; measures without an entry have no dependants to adjust.
     */
    private final Map<String, Set<String>> ordCalMeaMappingMap;

    private final DerivationProcessor derivationProcessor;

    private final boolean useCk;

    /**
     * Fixed when the function is built, so every derived row from this instance gets the same
     * createtime and createstamp. Offset rows take a fresh date per call instead.
     */
    private final Date currentDate;

    public DerivationDetailFlatMapFunction(final RowMeta summaryRowMeta,
        final DerivationBusinessDTO derivationBusinessDTO,
        final DerivationProcessor derivationProcessor) {

        final LogConfigDTO logConfigDTO = derivationBusinessDTO.getLogConfigDTO();
        final AnalysisModelDimension analysisModelDimension = derivationBusinessDTO.getModelConfigDTO().getAnalysisModelDimension();
        final AnalysisModelMeasure analysisModelMeasure = derivationBusinessDTO.getModelConfigDTO().getAnalysisModelMeasure();

        this.summaryRowMetaBuilder = new PARowMetaBuilder(summaryRowMeta);
        // Must come after the summary builder is assigned, because initResultRowMetaBuilder
        // extends this.summaryRowMetaBuilder.
        this.resultRowMetaBuilder = initResultRowMetaBuilder();
        this.idCreator = new PAIdCreator();

        this.executionLogId = logConfigDTO.getExecutionLogId();
        this.ruleExecutionLogId = logConfigDTO.getRuleExecutionLogId();

        this.modelMeasureNumberList = analysisModelMeasure.getMeasureNumberList();
        this.modelHashDimensionNumberList = analysisModelDimension.getHashDimensionNumberList();
        this.derivationMeasureNumberSet = new LinkedHashSet<>(analysisModelMeasure.getOrdMeasureNumberList());
        this.ordCalMeaMappingMap = analysisModelMeasure.getOrdCalcMeasureMap();

        this.derivationProcessor = derivationProcessor;
        this.useCk = derivationBusinessDTO.getModelConfigDTO().getAnalysisModelTable().isUseCk();
        this.currentDate = new Date();
    }

    @Override
    public void flatMap(final RowX summaryRowX, final Collector collector) {

        final PARowXProcessor summaryRowXProcessor = this.summaryRowMetaBuilder.create(summaryRowX);

        // Derivation runs first and decides everything else: the offset row and the summary update
        // are only produced for rows the processor hits.
        boolean hitDerivation = this.createDerivationData(summaryRowXProcessor, collector);

        if (!hitDerivation) {
            return;
        }

        this.createOffsetData(summaryRowXProcessor, collector);
        // With ck the summary row is not re-emitted, so each hit yields two rows instead of three.
        if (!this.useCk) {
            this.updateSummaryData(summaryRowXProcessor, collector);
        }
    }

    private boolean createDerivationData(final PARowXProcessor summaryRowXProcessor,
        final Collector collector) {

        // The processor builds its result row with resultRowMetaBuilder, so the derived row
        // already has the extra link and log fields to fill below.
        final DerivationResult derivationResult = this.derivationProcessor.derive(summaryRowXProcessor, this.resultRowMetaBuilder);

        if (derivationResult.isHit()) {

            final long detailId = idCreator.getId();
            // The summary row's id is written to execparentbillid. On the derived row summaryid
            // stays 0, unlike the offset row, which points summaryid at the summary.
            final Object summaryId = summaryRowXProcessor.getValue("id");

            final PARowXProcessor resultRowXProcessor = derivationResult.getResultRowXProcessor();

            //处理推算金额情况
            for (final String measureNumber : this.modelMeasureNumberList) {
                //将非推算字段置为0
                if (!this.derivationMeasureNumberSet.contains(measureNumber)) {
                    // Leaves only derivation amounts on the derived row. For example, with
                    // measures A (derivation) and B, B is set to 0 and A keeps the derived value.
                    resultRowXProcessor.updateValue(measureNumber, BigDecimal.ZERO);
                }
            }

            //设置其他字段
            final RowX resultRowX = resultRowXProcessor
                .updateValue("id", detailId)
                .updateValue("collectstatus", PACollectStatusEnum.DETAIL.getLongCode())
                .updateValue("datastatus", DataStatusEnum.DERIVE.getLongCode())
                .updateValue("operationstatus", OperationStatusEnum.UNUSED.getLongCode())
                .updateValue("del", -1L)
                .updateValue("createtime", this.currentDate)
                .updateValue("summaryid", 0L)
                .updateValue("sourceformid", " ")
                .updateValue("sourcebillid", 0L)
                .updateValue("execlogid", executionLogId)
                .updateValue("subexeclogid", ruleExecutionLogId)
                .updateValue("execparentbillid", summaryId)
                .updateValue("createstamp", this.currentDate.getTime())
                .getRowX();
            // The false flag lets a missing dimhash field come back as a negative index, so the
            // hash is set only when the meta has it. It is computed after the update chain so that
            // it sees the final dimension values.
            int index = resultRowXProcessor.getRowMeta().getFieldIndex("dimhash", false);
            if (index >= 0) {
                resultRowX.set(index, AnalysisModelHashUtil.calculateDimHash(resultRowXProcessor.getRowMeta(),
                    resultRowX, this.modelHashDimensionNumberList));
            }

            //回写收集表
            collector.collect(resultRowX);
        }

        // Tells flatMap whether to go on with the offset and summary rows.
        return derivationResult.isHit();
    }

    private void createOffsetData(final PARowXProcessor summaryRowXProcessor,
        final Collector collector) {

        // Starts from a copy of the summary row in the result meta, so the offset row carries the
        // summary's dimensions.
        final PARowXProcessor resultRowXProcessor = this.resultRowMetaBuilder.createConversion(summaryRowXProcessor);

        final long detailId = idCreator.getId();
        final Object summaryId = summaryRowXProcessor.getValue("id");
        final Date curDate = new Date();

        //抵消行是正常行负过来
        for (final String measureNumber : this.modelMeasureNumberList) {

            //推算字段金额负一下
            if (this.derivationMeasureNumberSet.contains(measureNumber)) {
                // Each derivation measure is expected to hold a BigDecimal here. For example, a
                // summary amount of 100 becomes -100 on the offset row, which cancels the
                // summary's original amount once the derived row takes its place.
                final BigDecimal measureAmount = (BigDecimal) resultRowXProcessor.getValue(measureNumber);
                resultRowXProcessor.updateValue(measureNumber, measureAmount.negate());
            } else {
                // Non-derivation measures are zeroed so that the offset touches only derived
                // amounts.
                resultRowXProcessor.updateValue(measureNumber, BigDecimal.ZERO);
            }
        }

        // Marks the row as an offset of a derivation, already used, and linked to the summary
        // through both summaryid and execparentbillid.
        final RowX offSetRowX = resultRowXProcessor
            .updateValue("id", detailId)
            .updateValue("collectstatus", PACollectStatusEnum.DETAIL.getLongCode())
            .updateValue("datastatus", DataStatusEnum.OFF_DERIVE.getLongCode())
            .updateValue("operationstatus", OperationStatusEnum.USED.getLongCode())
            .updateValue("del", -1L)
            .updateValue("createtime", curDate)
            .updateValue("summaryid", summaryId)
            .updateValue("sourceformid", " ")
            .updateValue("sourcebillid", 0L)
            .updateValue("execlogid", executionLogId)
            .updateValue("subexeclogid", ruleExecutionLogId)
            .updateValue("execparentbillid", summaryId)
            .updateValue("createstamp", curDate.getTime())
            .getRowX();
        int index = resultRowXProcessor.getRowMeta().getFieldIndex("dimhash", false);
        if (index >= 0) {
            offSetRowX.set(index, AnalysisModelHashUtil.calculateDimHash(resultRowXProcessor.getRowMeta(),
                offSetRowX, this.modelHashDimensionNumberList));
        }

        collector.collect(offSetRowX);
    }

    private void updateSummaryData(final PARowXProcessor summaryRowXProcessor, final Collector collector) {

        // The id is not replaced, so this row keeps the summary's id and the other summary values
        // and acts as the summary's new state.
        final PARowXProcessor resultRowXProcessor = this.resultRowMetaBuilder.createConversion(summaryRowXProcessor);

        //原金额置为0，相关计算字段都减原金额
        for (final String ordMeasureNumber : this.derivationMeasureNumberSet) {
            //将原金额置为0
            final BigDecimal ordMeasureAmount = (BigDecimal) resultRowXProcessor.getValue(ordMeasureNumber);
            // The original amount is read before zeroing, so the loop below subtracts the old
            // value. For example, A = 100 and calculated C = 150 become A = 0 and C = 50.
            resultRowXProcessor.updateValue(ordMeasureNumber, BigDecimal.ZERO);

            //相关计算字段分类处理
            final Set<String> calMeasureSet = this.ordCalMeaMappingMap.get(ordMeasureNumber);
            if (calMeasureSet != null) {
                //将关联计算字段减原金额
                for (final String calMeasureNumber : calMeasureSet) {
                    final BigDecimal calMeasureAmount = (BigDecimal) resultRowXProcessor.getValue(calMeasureNumber);

                    // A calculated measure with no value on the row is left untouched rather than
                    // having the subtraction applied.
                    if (calMeasureAmount == null) {
                        continue;
                    }
                    resultRowXProcessor.updateValue(calMeasureNumber, calMeasureAmount.subtract(ordMeasureAmount));
                }
            }
        }

        collector.collect(resultRowXProcessor.getRowX());
    }

    /**
     * Callers need this meta to describe the rows that flatMap collects.
     */
    public RowMeta getResultRowMeta() {
        return this.resultRowMetaBuilder.getRowMeta();
    }

    /**
     * Adds only link and log fields to the summary meta. Status fields, del, createtime and
     * dimhash are set in the rows but not added here, so they come from the summary row meta.
     */
    private PARowMetaBuilder initResultRowMetaBuilder() {

        //原行id
        final Field summaryIdField = new Field("summaryid", DataType.LongType);
        //源单id
        final Field sourceBillIdField = new Field("sourcebillid", DataType.LongType);
        //源单标识
        final Field sourceFormIdField = new Field("sourceformid", DataType.StringType);
        //执行日志id
        final Field execLogIdField = new Field("execlogid", DataType.LongType);
        //子批次id
        final Field subExecLogIdField = new Field("subexeclogid", DataType.LongType);

        //原行id
        final Field execParentBillId = new Field("execparentbillid", DataType.LongType);
        //时间戳
        final Field createStamp = new Field("createstamp", DataType.LongType);

        return this.summaryRowMetaBuilder
            .addFields(summaryIdField, sourceBillIdField, sourceFormIdField, execLogIdField, subExecLogIdField,
                execParentBillId, createStamp);
    }
}
