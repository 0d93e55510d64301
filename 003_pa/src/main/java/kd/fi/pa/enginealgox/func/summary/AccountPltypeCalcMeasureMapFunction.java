/*
 * Zeroes each calculated measure whose aggregation attribute is "periodnone" on any row whose
 * account dimension value is not in the config's account set. The constructor reads the model's
 * dimension and measure config once and precomputes whether any such measure exists. map then
 * either returns the row unchanged or wraps it in a processor over the source row meta and
 * rewrites only those measure fields. getResultRowMeta exposes the meta of that same builder,
 * which was built from the source row meta.
 */
package kd.fi.pa.enginealgox.func.summary;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.util.CollectionUtils;
import kd.fi.pa.algox.PARowMetaBuilder;
import kd.fi.pa.algox.PARowXProcessor;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.model.anamodel.AnalysisModelDimension;
import kd.fi.pa.model.anamodel.AnalysisModelMeasure;
import kd.fi.pa.model.anamodel.Dimension;

/**
 * 聚合策略为periodnone的计算指标：科目不在accountPltype0Set中时，该计算指标置为0
 */
public class AccountPltypeCalcMeasureMapFunction extends MapFunction {

    private static final long serialVersionUID = -9076740819891291718L;

    private final PARowMetaBuilder resultRowMetaBuilder;

    private final List<String> calMeaNumberList;

    private final Map<String, String> calcMeasureAttrMap;
    /*
     * 核算维度编码
     */
    private final String accountDimNumber;

    private final Set<Long> accountPltype0Set;

    /**
     * Computed once in the constructor so that map can skip all per-row work when no calculated
     * measure uses "periodnone".
     */
    private final boolean existPeriodAggNone;

    public AccountPltypeCalcMeasureMapFunction(RowMeta sourceRowMeta, AnalysisModelConfigDTO modelConfigDTO) {
        final AnalysisModelDimension analysisModelDimension = modelConfigDTO.getAnalysisModelDimension();
        final AnalysisModelMeasure analysisModelMeasure = modelConfigDTO.getAnalysisModelMeasure();
        this.resultRowMetaBuilder = new PARowMetaBuilder(sourceRowMeta);
        this.calMeaNumberList = analysisModelMeasure.getCalcMeasureNumberList();
        // 计算指标属性Map
        this.calcMeasureAttrMap = analysisModelMeasure.getCalcMeasureAttrMap();
        //核算维度
        final Dimension accountDim = analysisModelDimension.getAccountDim();
        if (accountDim != null) {
            this.accountDimNumber = accountDim.getNumber();
        } else {
            this.accountDimNumber = null;
        }
        this.accountPltype0Set = modelConfigDTO.getAccountPltype0Set();
        // Example: measures A→"periodnone" and B→"sum" give true; if neither maps to "periodnone",
        // the flag is false and every row passes through untouched.
        this.existPeriodAggNone = calMeaNumberList.stream().anyMatch(calMeaNumber -> "periodnone".equals(calcMeasureAttrMap.get(calMeaNumber)));
    }

    @Override
    public RowX map(RowX row) {
        // With no account dimension, no calculated measures or no "periodnone" measure, there is
        // nothing to zero, so the original row is returned as is.
        if (StringUtils.isEmpty(accountDimNumber) || CollectionUtils.isEmpty(calMeaNumberList) || !existPeriodAggNone) {
            return row;
        }
        final PARowXProcessor summaryRowXProcessor = resultRowMetaBuilder.create(row);
        for (String calMeaNumber : calMeaNumberList) {
            // The account value is read from the row for each measure. Example: the set holds
            // {10}; a row with account 20 gets its "periodnone" measures set to 0, while a row
            // with account 10 keeps them.
            if ("periodnone".equals(calcMeasureAttrMap.get(calMeaNumber)) && !accountPltype0Set.contains(summaryRowXProcessor.getValue(accountDimNumber))) {
                summaryRowXProcessor.updateValue(calMeaNumber, BigDecimal.ZERO);
            }
        }
        return summaryRowXProcessor.getRowX();
    }

    public RowMeta getResultRowMeta() {
        return this.resultRowMetaBuilder.getRowMeta();
    }
}
