/* Stand-in for the host class kd.bos.entity.property.TextProp. */
package kd.bos.entity.property;

public class TextProp extends FieldProp {

    public TextProp() {
        propertyType = String.class;
    }

    @Override
    public String getColumnType() {
        return "VARCHAR(1000)";
    }

    @Override
    public Object getDefaultValue() {
        return "";
    }
}
