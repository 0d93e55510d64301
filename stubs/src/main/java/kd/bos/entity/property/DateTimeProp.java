/* Stand-in for the host class kd.bos.entity.property.DateTimeProp. */
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {

    public DateTimeProp() {
        propertyType = java.util.Date.class;
    }

    @Override
    public String getColumnType() {
        return "TIMESTAMP";
    }

    @Override
    public Object getDefaultValue() {
        return null;
    }
}
