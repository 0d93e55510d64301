/* Stand-in for the host class kd.bos.entity.property.BooleanProp. */
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {

    public BooleanProp() {
        propertyType = Boolean.class;
    }

    @Override
    public String getColumnType() {
        return "BOOLEAN";
    }

    @Override
    public Object getDefaultValue() {
        return Boolean.FALSE;
    }
}
