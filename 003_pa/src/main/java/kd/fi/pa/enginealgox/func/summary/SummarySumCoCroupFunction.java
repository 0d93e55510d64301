/*
 * Merges, for one co-group key, the existing summary rows with the detail rows. At most one
 * existing summary is allowed; more throw KDBizException. On the first detail, a result summary is
 * created: it reuses the existing id and amounts with dbstatus 2, or takes a new id and zero
 * amounts with dbstatus 1. Every detail then adds its ordinary measures into the summary, and also
 * adds the ordinary measures mapped to calculated measures into those calculated measures. Each
 * detail is emitted with operationstatus USED and the summary id, and the summary is emitted last.
 * A group with no details emits nothing, even if a summary exists. All output uses the detail meta
 * plus dbstatus.
 */
package kd.fi.pa.enginealgox.func.summary;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.CoGroupFunction;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.fi.pa.algox.PAIdCreator;
import kd.fi.pa.algox.PARowMetaBuilder;
import kd.fi.pa.algox.PARowXProcessor;
import kd.fi.pa.enums.DataStatusEnum;
import kd.fi.pa.enums.OperationStatusEnum;
import kd.fi.pa.enums.PACollectStatusEnum;
import kd.fi.pa.model.anamodel.AnalysisModelMeasure;
import kd.fi.pa.utils.NumberUtils;

public class SummarySumCoCroupFunction extends CoGroupFunction {

    private static final long serialVersionUID = 6283742734407266652L;

    /**
     * Used only to read the incoming existing summary rows.
     */
    private final PARowMetaBuilder modelRowMetaBuilder;
    private final PARowMetaBuilder modelDetailRowMetaBuilder;
    /**
     * Detail meta plus dbstatus. It shapes both the emitted details and the emitted summary.
     */
    private final PARowMetaBuilder resultRowMetaBuilder;

    private final PAIdCreator idCreator;

    private final List<String> ordinaryMeasureNumberList;
    private final List<String> calMeaNumberList;
    private final Map<String, String> calcOrdMeasureMap;

    public SummarySumCoCroupFunction(RowMeta modelRowMeta, RowMeta modelDetailRowMeta, AnalysisModelMeasure analysisModelMeasure) {
        this.ordinaryMeasureNumberList = analysisModelMeasure.getOrdMeasureNumberList();
        this.calMeaNumberList = analysisModelMeasure.getCalcMeasureNumberList();
        this.calcOrdMeasureMap = analysisModelMeasure.getCalcOrdMeasureMap();
        this.modelRowMetaBuilder = new PARowMetaBuilder(modelRowMeta);
        this.modelDetailRowMetaBuilder = new PARowMetaBuilder(modelDetailRowMeta);
        // Must run after modelDetailRowMetaBuilder is assigned, because initResultRowMetaBuilder
        // reads it.
        this.resultRowMetaBuilder = initResultRowMetaBuilder();
        this.idCreator = new PAIdCreator();
    }

    @Override
    public void coGroup(Iterable<RowX> sumIterable, Iterable<RowX> detailIterable, Collector collector) {
        // Null when the key has no existing summary; throws when there is more than one.
        final PARowXProcessor originSummaryRowXProcessor = getSummaryRowXProcessor(sumIterable);
        final PARowXProcessor resultSummaryRowXProcessor = summaryDetailRow(detailIterable, originSummaryRowXProcessor, collector);
        if (resultSummaryRowXProcessor == null) {
            // 无明细数据
            return;
        }
        // Collected after all of the group's detail rows.
        collector.collect(resultSummaryRowXProcessor.getRowX());
    }

    /**
     * 获取唯一的汇总数据
     *
     * @param sumIterable 汇总数据
     */
    private PARowXProcessor getSummaryRowXProcessor(Iterable<RowX> sumIterable) {
        // Sized for the single summary row expected per key.
        final List<PARowXProcessor> summaryRowXProcessorList = new ArrayList<>(1);
        for (RowX rowX : sumIterable) {
            summaryRowXProcessorList.add(modelRowMetaBuilder.create(rowX));
        }

        if (summaryRowXProcessorList.isEmpty()) {
            return null;
        } else if (summaryRowXProcessorList.size() == 1) {
            return summaryRowXProcessorList.get(0);
        } else {
            // The message joins the ids of all duplicates. Example: two summaries with ids 7 and 9
            // give "pkid is 7,9".
            throw new KDBizException("duplicate summaray data. pkid is " + summaryRowXProcessorList.stream().map(summaryRowXProcessor -> String.valueOf((Object) summaryRowXProcessor.getValue("id")))
                    .collect(Collectors.joining(",")));
        }
    }

    private PARowXProcessor summaryDetailRow(Iterable<RowX> detailIterable, PARowXProcessor originSummaryRowXProcessor, Collector collector) {
        PARowXProcessor resultSummaryRowXProcessor = null;
        Long summaryId = null;
        for (RowX rowX : detailIterable) {
            final PARowXProcessor detailRowXProcessor = modelDetailRowMetaBuilder.create(rowX);
            // The summary is created only on the first detail; later details accumulate into the
            // same object.
            if (resultSummaryRowXProcessor == null) {
                resultSummaryRowXProcessor = this.copyDetailToSummary(detailRowXProcessor, originSummaryRowXProcessor);
                // Read once so that every detail in the group gets the same summaryid.
                summaryId = resultSummaryRowXProcessor.getValue("id");
            }

            // 计算相加
            for (String ordMeaNumber : ordinaryMeasureNumberList) {
                // 用detail相加
                final BigDecimal detailMeasureAmount = detailRowXProcessor.getValue(ordMeaNumber);
                final BigDecimal summaryMeasureAmount = resultSummaryRowXProcessor.getValue(ordMeaNumber);
                // Example: existing summary O = 100 and details with O = 30 and 20 give O = 150
                // after the loop.
                resultSummaryRowXProcessor.updateValue(ordMeaNumber, NumberUtils.sum(detailMeasureAmount, summaryMeasureAmount));
            }

            for (String calcMeaNumber : calMeaNumberList) {
                final String ordMeaNumber = calcOrdMeasureMap.get(calcMeaNumber);
                if (StringUtils.isEmpty(ordMeaNumber)) {
                    continue;
                }
                final BigDecimal detailMeasureAmount = detailRowXProcessor.getValue(ordMeaNumber);
                // Example: calculated measure C mapped to O, existing C = 10, details O = 30 and
                // 20 give C = 60.
                final BigDecimal summaryMeasureAmount = resultSummaryRowXProcessor.getValue(calcMeaNumber);
                // 计算指标累加明细上对应普通指标的值
                resultSummaryRowXProcessor.updateValue(calcMeaNumber, NumberUtils.sum(detailMeasureAmount, summaryMeasureAmount));
            }

            // 输出时用detail的row meta
            final PARowXProcessor detailResultRowXProcessor = resultRowMetaBuilder.createConversion(detailRowXProcessor);
            final RowX resultRowX = detailResultRowXProcessor.updateValue("operationstatus", OperationStatusEnum.USED.getLongCode())
                    .updateValue("summaryid", summaryId)
                    .getRowX();

            collector.collect(resultRowX);
        }

        return resultSummaryRowXProcessor;
    }

    private PARowXProcessor copyDetailToSummary(PARowXProcessor detailRowXProcessor, PARowXProcessor originSummaryRowXProcessor) {
        // The summary takes its dimension fields from the group's first detail.
        final PARowXProcessor summaryRowXProcessor = resultRowMetaBuilder.createConversion(detailRowXProcessor);
        if (originSummaryRowXProcessor != null) {
            summaryRowXProcessor.updateValue("id", originSummaryRowXProcessor.getValue("id"))
                    .updateValue("dbstatus", 2L);

            // 设置原汇总数据
            for (String ordMeaNumber : ordinaryMeasureNumberList) {
                final BigDecimal amount = originSummaryRowXProcessor.getValue(ordMeaNumber);
                // Null amounts become zero so that the later additions start from a number.
                summaryRowXProcessor.updateValue(ordMeaNumber, amount != null ? amount : BigDecimal.ZERO);
            }
            for (String calcMeaNumber : calMeaNumberList) {
                final BigDecimal amount = originSummaryRowXProcessor.getValue(calcMeaNumber);
                summaryRowXProcessor.updateValue(calcMeaNumber, amount != null ? amount : BigDecimal.ZERO);
            }
        } else {
            // No existing summary, so a new id is taken and dbstatus 1 marks the row as new.
            final Long summaryId = idCreator.getId();
            summaryRowXProcessor.updateValue("id", summaryId)
                    .updateValue("dbstatus", 1L);
            for (String ordMeaNumber : ordinaryMeasureNumberList) {
                summaryRowXProcessor.updateValue(ordMeaNumber, BigDecimal.ZERO);
            }
            for (String calcMeaNumber : calMeaNumberList) {
                summaryRowXProcessor.updateValue(calcMeaNumber, BigDecimal.ZERO);
            }
        }

        // Set on both branches, overriding any status values the detail carried.
        summaryRowXProcessor.updateValue("collectstatus", PACollectStatusEnum.COLLECT.getLongCode())
                .updateValue("datastatus", DataStatusEnum.SOURCE.getLongCode())
                .updateValue("del", -1L)
                .updateValue("offstatus", 0L)
                .updateValue("operationstatus", OperationStatusEnum.UNUSED.getLongCode())
                .updateValue("situationtype", 0L)
                .updateValue("createtime", new Date());
        return summaryRowXProcessor;
    }

    public RowMeta getResultRowMeta() {
        return this.resultRowMetaBuilder.getRowMeta();
    }

    /**
     * Adds dbstatus to the detail structure: 1 for a new summary, 2 for an existing one.
     */
    private PARowMetaBuilder initResultRowMetaBuilder() {
        // 在明细结构上增加dbstatus字段：1为新增汇总，2为已有汇总
        final Field paSummaryDbStatusField = new Field("dbstatus", DataType.LongType);
        return modelDetailRowMetaBuilder.addFields(paSummaryDbStatusField);
    }
}
