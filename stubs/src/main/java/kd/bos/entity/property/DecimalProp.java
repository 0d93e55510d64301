/* Stand-in for the host class kd.bos.entity.property.DecimalProp. */
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {

    public DecimalProp() {
        propertyType = java.math.BigDecimal.class;
    }

    @Override
    public String getColumnType() {
        return "DECIMAL(38,10)";
    }

    @Override
    public Object getDefaultValue() {
        return java.math.BigDecimal.ZERO;
    }
}
