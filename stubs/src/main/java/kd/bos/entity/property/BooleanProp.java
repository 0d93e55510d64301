/* Stand-in for the host class kd.bos.entity.property.BooleanProp. */
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {

    private boolean defaultValue;

    public BooleanProp() {
        propertyType = Boolean.class;
    }

    @Override
    public String getColumnType() {
        return "BOOLEAN";
    }

    @Override
    public Object getDefaultValue() {
        return defaultValue;
    }

    /** The value a new object starts with (metadata "default"; false when none). */
    public void setDefaultValue(boolean defaultValue) {
        this.defaultValue = defaultValue;
    }
}
