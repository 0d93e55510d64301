/* Stand-in for the host class kd.bos.metadata.entity.commonfield.DecimalField: a decimal field with precision and scale. */
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.DecimalProp;

public class DecimalField extends Field<DecimalProp> {

    private int precision = 38;
    private int scale = 10;
    private boolean zeroShow;

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public boolean isZeroShow() {
        return zeroShow;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }
}
