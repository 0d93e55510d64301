/* Stand-in for the host class kd.bos.entity.property.LargeTextProp. */
package kd.bos.entity.property;

public class LargeTextProp extends TextProp {

    public LargeTextProp() {
        propertyType = String.class;
    }

    @Override
    public String getColumnType() {
        return "CHARACTER VARYING";
    }

    @Override
    public Object getDefaultValue() {
        return "";
    }
}
