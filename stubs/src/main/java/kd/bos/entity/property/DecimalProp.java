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
