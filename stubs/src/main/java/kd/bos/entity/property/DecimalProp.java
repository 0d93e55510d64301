/* Stand-in for the host class kd.bos.entity.property.DecimalProp: a decimal field with its precision and scale. */
package kd.bos.entity.property;

import java.math.BigDecimal;

public class DecimalProp extends FieldProp {

    private int precision = 38;
    private int scale = 10;
    private boolean zeroShow;
    private boolean enableNull;
    private boolean inclMax;
    private boolean inclMin;
    private BigDecimal max;
    private BigDecimal min;
    private BigDecimal defaultValue = BigDecimal.ZERO;

    public DecimalProp() {
        propertyType = BigDecimal.class;
    }

    @Override
    public String getColumnType() {
        return "DECIMAL(" + precision + "," + scale + ")";
    }

    @Override
    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(BigDecimal defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public int getScale() {
        return scale;
    }

    /** The largest value allowed (null: no limit). */
    public BigDecimal getMax() {
        return max;
    }

    public void setMax(BigDecimal max) {
        this.max = max;
    }

    /** The smallest value allowed (null: no limit). */
    public BigDecimal getMin() {
        return min;
    }

    public void setMin(BigDecimal min) {
        this.min = min;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    /** Whether the field may hold null (else empty means zero). */
    public void setEnableNull(boolean enableNull) {
        this.enableNull = enableNull;
    }

    /** Whether the maximum and minimum values are themselves allowed. */
    public void setInclMax(boolean inclMax) {
        this.inclMax = inclMax;
    }

    public void setInclMin(boolean inclMin) {
        this.inclMin = inclMin;
    }
}
