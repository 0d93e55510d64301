/* Stand-in for the host class kd.bos.entity.property.IntegerProp: a whole number, a decimal field of scale 0. */
package kd.bos.entity.property;

public class IntegerProp extends DecimalProp {

    public IntegerProp() {
        propertyType = Integer.class;
        setScale(0);
    }

    @Override
    public String getColumnType() {
        return "INT";
    }

    @Override
    public Object getDefaultValue() {
        return 0;
    }
}
