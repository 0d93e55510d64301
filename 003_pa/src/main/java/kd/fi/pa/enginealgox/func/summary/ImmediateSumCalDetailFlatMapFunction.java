/*
 * Decides, for each detail row, whether it can be summed at once. It maps the row's dimhash to an
 * int bit and checks two caller-supplied bitsets: existing summaries and duplicate details. When
 * the bit is set in neither, it emits a new summary row copied from the detail, with a fresh id.
 * It also marks the detail as used and linked to that summary id. The detail row is emitted in
 * every case, so the output mixes summary and detail rows that share the detail row meta.
 */
package kd.fi.pa.enginealgox.func.summary;

import java.util.BitSet;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.FlatMapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.pa.algox.PAIdCreator;
import kd.fi.pa.algox.PARowMetaBuilder;
import kd.fi.pa.algox.PARowXProcessor;
import kd.fi.pa.enums.DataStatusEnum;
import kd.fi.pa.enums.OperationStatusEnum;
import kd.fi.pa.enums.PACollectStatusEnum;
import kd.fi.pa.model.anamodel.AnalysisModelMeasure;
import kd.fi.pa.utils.AnalysisModelHashUtil;

/**
 * 明细立即求和模式下计算
*/
public class ImmediateSumCalDetailFlatMapFunction extends FlatMapFunction {

    private static final long serialVersionUID = -5253627118721403648L;

    /**
     * 已存在汇总的hash位集
     */
    private final BitSet summaryBitSet;
    /**
     * 明细重复的位集
     */
    private final BitSet detailDuplicateBitSet;

    private final PARowMetaBuilder detailRowMetaBuilder;
    private final List<String> calMeaNumberList;
    private final Map<String, String> calMeaMappingMap;
    /**
     * One id creator per function instance supplies the id of each summary row generated here.
     */
    private final PAIdCreator idCreator;

    public ImmediateSumCalDetailFlatMapFunction(BitSet summaryBitSet, BitSet detailDuplicateBitSet
            , RowMeta detailRowMeta, AnalysisModelMeasure analysisModelMeasure) {

        this.summaryBitSet = summaryBitSet;
        this.detailDuplicateBitSet = detailDuplicateBitSet;
        this.detailRowMetaBuilder = new PARowMetaBuilder(detailRowMeta);
        this.calMeaNumberList = analysisModelMeasure.getCalcMeasureNumberList();
        this.calMeaMappingMap = analysisModelMeasure.getCalcOrdMeasureMap();
        this.idCreator = new PAIdCreator();
    }

    @Override
    public void flatMap(RowX detailRowX, Collector collector) {
        final PARowXProcessor detailRowXProcessor = detailRowMetaBuilder.create(detailRowX);
        final String dimhash = detailRowXProcessor.getValue("dimhash");
        // This int is the bit position checked in both bitsets.
        final int dimhashIntValue = AnalysisModelHashUtil.dimhashToIntValue(dimhash);
        // 既无已有汇总也无重复明细时，直接生成汇总数据
        if (!summaryBitSet.get(dimhashIntValue) && !detailDuplicateBitSet.get(dimhashIntValue)) {
            // 生成汇总数据
            final Long summaryId = idCreator.getId();
            // The detail is marked before the copy below, so the copy starts with immediate_sum
            // and summaryid already set. The copy then overrides id, status and createtime.
            detailRowXProcessor.updateValue("immediate_sum", 1)
                    .updateValue("summaryid", summaryId)
                    .updateValue("operationstatus", OperationStatusEnum.USED.getLongCode());

            // 直接拷贝到汇总
            final PARowXProcessor summaryRowXProcessor = detailRowMetaBuilder.createCopy(detailRowXProcessor.getRowX());
            // Taken per row, unlike a single timestamp per function instance.
            final Date curDate = new Date();
            summaryRowXProcessor.updateValue("id", summaryId)
                    .updateValue("immediate_sum", 1)
                    .updateValue("collectstatus", PACollectStatusEnum.COLLECT.getLongCode())
                    .updateValue("datastatus", DataStatusEnum.SOURCE.getLongCode())
                    .updateValue("del", -1L)
                    .updateValue("offstatus", 0L)
                    .updateValue("operationstatus", OperationStatusEnum.UNUSED.getLongCode())
                    .updateValue("situationtype", 0L)
                    .updateValue("createtime", curDate);
            // 计算指标取对应普通指标的值
            for (String calMeaNumber : calMeaNumberList) {
                final String ordMeaNumber = calMeaMappingMap.get(calMeaNumber);
                // A calculated measure with no mapped ordinary measure keeps the value copied from
                // the detail.
                if(StringUtils.isEmpty(ordMeaNumber)){
                    continue;
                }
                // Example: calculated measure C mapped to ordinary measure O = 50 gives C = 50 on
                // the summary.
                summaryRowXProcessor.updateValue(calMeaNumber, summaryRowXProcessor.getValue(ordMeaNumber));
            }
            final RowX summaryRowX = summaryRowXProcessor.getRowX();
            collector.collect(summaryRowX);
        }
        // Collected after any generated summary, whichever branch was taken.
        collector.collect(detailRowXProcessor.getRowX());
    }

    public RowMeta getResultRowMeta() {
        return detailRowMetaBuilder.getRowMeta();
    }
}
