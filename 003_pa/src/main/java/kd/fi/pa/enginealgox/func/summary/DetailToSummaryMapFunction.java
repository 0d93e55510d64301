/*
 * Converts each detail row into a row with the summary structure. The summary row is built from
 * the detail through the summary row meta. Each calculated measure then takes the value of its
 * ordinary measure on the detail. Finally, fixed status fields are stamped and the row is
 * returned.
 */
package kd.fi.pa.enginealgox.func.summary;

import java.util.Date;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.pa.algox.PARowMetaBuilder;
import kd.fi.pa.algox.PARowXProcessor;
import kd.fi.pa.enums.DataStatusEnum;
import kd.fi.pa.enums.OperationStatusEnum;
import kd.fi.pa.enums.PACollectStatusEnum;
import kd.fi.pa.model.anamodel.AnalysisModelMeasure;
import kd.fi.pa.model.anamodel.Measure;

/**
 * 明细数据转化为汇总数据
 */
public class DetailToSummaryMapFunction extends MapFunction {

    private static final long serialVersionUID = 4562372447206964773L;

    private final PARowMetaBuilder detailRowMetaBuilder;

    private final PARowMetaBuilder summaryRowMetaBuilder;


    private final List<Measure> calcMeasures;

    /**
     * Taken once at construction, so every row this instance produces gets the same createtime.
     */
    private final Date now;

    public DetailToSummaryMapFunction(RowMeta detailRowMeta,RowMeta summaryRowMeta,AnalysisModelMeasure analysisModelMeasure) {
        this.detailRowMetaBuilder = new PARowMetaBuilder(detailRowMeta);
        this.summaryRowMetaBuilder = new PARowMetaBuilder(summaryRowMeta);
        this.calcMeasures = analysisModelMeasure.getCalcMeasureList();
        this.now = new Date();
    }

    @Override
    public RowX map(RowX row) {
        final PARowXProcessor detailRow = detailRowMetaBuilder.create(row);
        // Built from the detail row through the summary meta; the updateValue calls below set
        // measure and status fields on top of it.
        final PARowXProcessor summaryRow = summaryRowMetaBuilder.createConversion(detailRow);
        for (Measure calcMeasure : calcMeasures) {
            // Each calculated measure copies the detail's value of its ordinary measure. Example:
            // calculated measure X paired with ordinary measure Y = 100 gives X = 100 on the
            // summary row.
            summaryRow.updateValue(calcMeasure.getNumber(),detailRow.getValue(calcMeasure.getOrdMeasure().getNumber()));
        }
        // These fixed values mark the row as a collected, unused, source-status summary with no
        // offset and situation type 0.
        summaryRow.updateValue("del",0L);
        summaryRow.updateValue("collectstatus",PACollectStatusEnum.COLLECT.getLongCode());//汇总
        summaryRow.updateValue("createtime",now);
        summaryRow.updateValue("operationstatus",OperationStatusEnum.UNUSED.getLongCode());
        summaryRow.updateValue("offstatus",0L);
        summaryRow.updateValue("datastatus", DataStatusEnum.SOURCE.getLongCode());
        summaryRow.updateValue("situationtype", 0L);
        return summaryRow.getRowX();
    }

    public RowMeta getResultRowMeta(){
        return this.summaryRowMetaBuilder.getRowMeta();
    }
}
