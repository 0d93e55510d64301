/*
 * Maps each summary-query row to a copy with four amount columns appended: before allocation,
 * send, receive and after allocation. The constructor finds the measure and organisation column
 * indexes in the source row meta and builds the wider meta. Callers get that meta from
 * getResultRowMeta and pair it with map's output, because map appends its values in the same
 * order. Send amounts are scaled back to pre-allocation amounts using a send rate for each
 * organisation, taken from the supplied map.
 */
package kd.fi.pa.formplugin.dataquery;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.fi.pa.enums.DataStatusEnum;
import kd.fi.pa.model.anamodel.AnalysisModelDimension;

/**
 * 汇总查询-公式，计算汇总分摊，发送、收到方金额
 *
 */
public class SumQueryRateMapFunction extends MapFunction {

    private static final long serialVersionUID = -8284178489227819447L;

    /**
     * Send rate per organisation id. The entry under key 0L is the fallback for organisations that
     * have no entry of their own.
     */
    private final Map<Long, BigDecimal> orgSendRateMap;

    private final RowMeta resultRowMeta;

    private final int orgDimNumIndex;

    private final int measureNumIndex;

    /**
     * @param sourceRowMeta 原始RowMeta
     * @param orgSendRateMap 公司-最大分摊比例
     */
    public SumQueryRateMapFunction(RowMeta sourceRowMeta, String measureNumber, Map<Long, BigDecimal> orgSendRateMap,
            AnalysisModelDimension analysisModelDimension) {

        resultRowMeta = initResultRowMeta(sourceRowMeta);

        measureNumIndex = sourceRowMeta.getFieldIndex(measureNumber, true);

        this.orgSendRateMap = orgSendRateMap;

        orgDimNumIndex = sourceRowMeta.getFieldIndex(analysisModelDimension.getOrgDim().getNumber(), true);

    }

    @Override
    public Object[] map(Row row) {

        // Assumes the row is an AbstractRow. Its values are the source columns, in sourceRowMeta
        // order.
        Object[] oldDataObj = ((AbstractRow)row).values();

        // Indexes 0 to 3 match the four fields appended by initResultRowMeta. The after-allocation
        // slot is never set here and stays zero. All four slots stay zero for statuses other than
        // the two handled below.
        Object[] addDataObj = new Object[] {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};

        BigDecimal measureData = row.getBigDecimal(measureNumIndex);

        if (measureData == null) {
            measureData = BigDecimal.ZERO;
        }

        long dataStatus = row.getLong("datastatus");

        /**
         * 0 分摊前
         * 1 发送方
         * 2 收到方
         * 3 分摊后
         *
         */
        if (DataStatusEnum.ALLOCATE.getLongCode() == dataStatus) {

            addDataObj[2] = measureData;

        } else if (DataStatusEnum.OFF_ALLOCATE.getLongCode() == dataStatus) {

            Long orgId = row.getLong(orgDimNumIndex);

            BigDecimal sendRate = getSendRate(orgId);

            // A zero rate means there is no usable rate, so the before amount is just the negated
            // measure and no division by zero can happen. For example, measure 100 with rate 0.4
            // gives a before amount of -250.00000000 and a send amount of -100.
            if (sendRate.compareTo(BigDecimal.ZERO) == 0) {
                addDataObj[0] = measureData.negate();
            } else {
                // 按发送比例还原分摊前金额
                addDataObj[0] = measureData.negate().divide(sendRate, 8, RoundingMode.HALF_UP);
            }

            addDataObj[1] = measureData.negate();

        }

        Object[] newDataObj = new Object[oldDataObj.length + addDataObj.length];

        System.arraycopy(oldDataObj, 0, newDataObj, 0, oldDataObj.length);
        System.arraycopy(addDataObj, 0, newDataObj, oldDataObj.length, addDataObj.length);

        return newDataObj;
    }

    /**
     * Looks up the organisation's rate, falling back to key 0L, then clamps it. Null, zero or
     * negative rates give zero, and rates of one or more give one, so 1.5 becomes 1 while 0.4
     * stays 0.4.
     */
    private BigDecimal getSendRate(Long orgId) {

        BigDecimal sendRate = orgSendRateMap.getOrDefault(orgId, orgSendRateMap.get(0L));

        if (sendRate != null && sendRate.compareTo(BigDecimal.ZERO) > 0) {
            return sendRate.compareTo(BigDecimal.ONE) >= 0  ? BigDecimal.ONE : sendRate;
        } else {
            return BigDecimal.ZERO;
        }
    }

    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }

    /**
     * 构建新的 RowMeta 对象，里面元素为 源Rowmata + 固定字段 分摊前、发送方、收到方、分摊后金额
     * 
     * @param sourceRowMeta 原始 RowMeta
     * @return 初始化后 RowMeta
     */
    private RowMeta initResultRowMeta(RowMeta sourceRowMeta) {
        Field beforeAllocationField = new Field("report_beforeallocation", DataType.BigDecimalType);
        Field sendField = new Field("report_send", DataType.BigDecimalType);
        Field receiveField = new Field("report_receive", DataType.BigDecimalType);
        Field afterAllocationField = new Field("report_afterallocation", DataType.BigDecimalType);

        Field[] sourceFields = sourceRowMeta.getFields();
        Field[] addFields = new Field[] {beforeAllocationField, sendField, receiveField, afterAllocationField};
        Field[] newFields = new Field[sourceFields.length + addFields.length];

        // 合并数组
        System.arraycopy(sourceFields, 0, newFields, 0, sourceFields.length);
        System.arraycopy(addFields, 0, newFields, sourceFields.length, addFields.length);

        return new RowMeta(newFields);
    }
}
