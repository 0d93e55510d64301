/* Stand-in for the host class kd.bos.entity.property.IntegerProp. */
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {

    public IntegerProp() {
        propertyType = Integer.class;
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
