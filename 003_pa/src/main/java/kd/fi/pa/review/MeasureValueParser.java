/*
 * Reads one measure's value from model rows as a BigDecimal and derives sums and percentages from
 * it. A null value counts as zero, and rounding uses the measure's precision with HALF_UP only
 * when asked.
 */
package kd.fi.pa.review;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.pa.model.anamodel.Measure;

public class MeasureValueParser {

    /**
     * 处理的指标
     */
    private Measure measure;

    public MeasureValueParser(Measure measure) {
        this.measure = measure;
    }

    /**
     * 解析指标值(不设小数位)
     *
     * @param modelData 分析模型数据
     */
    public BigDecimal parseMeasureValue(DynamicObject modelData) {
        return parseMeasureValue(modelData, false);
    }

    /**
     * 解析指标值
     *
     * @param modelData 分析模型数据
     * @param setScale  是否设置小数位
     */
    public BigDecimal parseMeasureValue(DynamicObject modelData, boolean setScale) {
        // A null field value is read as zero, so sums and percentages never see null from here.
        BigDecimal measureValue = modelData.getBigDecimal(measure.getNumber());
        if (measureValue == null) {
            measureValue = BigDecimal.ZERO;
        }
        if (setScale) {
            return measureValue.setScale(measure.getPrecision(), RoundingMode.HALF_UP);
        }
        return measureValue;
    }

    /**
     * 求和
     *
     * @param modelDatas 分析模型数据
     */
    public BigDecimal sumMeasureValue(List<DynamicObject> modelDatas) {
        return sumMeasureValue(modelDatas, false);
    }

    /**
     * 求和
     *
     * @param modelDatas 分析模型数据
     * @param setScale   是否设置小数位
     */
    public BigDecimal sumMeasureValue(List<DynamicObject> modelDatas, boolean setScale) {
        // Each value is added unscaled and the total is rounded once, so rounding error does not
        // build up over rows; an empty list sums to zero.
        BigDecimal sumValue = modelDatas.stream().map(detail -> parseMeasureValue(detail, false)).reduce(BigDecimal::add)
                .orElse(BigDecimal.ZERO);
        if (setScale) {
            return sumValue.setScale(measure.getPrecision(), RoundingMode.HALF_UP);
        }
        return sumValue;
    }

    /**
     * 计算百分比
     *
     * @param measureValue      指标值
     * @param totalMeasureValue 指标总值
     */
    public BigDecimal calculateMeasurePercent(BigDecimal measureValue, BigDecimal totalMeasureValue) {
        // A zero or null value returns 0 even when the total is also zero.
        if (measureValue == null || measureValue.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }

        // Returns null, not zero, when the total is zero or null, because no percentage can be
        // computed.
        if (totalMeasureValue == null || totalMeasureValue.compareTo(BigDecimal.ZERO) == 0) {
            return null;
        }

        // Multiplies before dividing to keep precision; a value of 1 over a total of 3 gives 100/3
        // = 33.33.
        return measureValue.multiply(new BigDecimal(100))
                .divide(totalMeasureValue, 2, RoundingMode.HALF_UP);
    }

}
