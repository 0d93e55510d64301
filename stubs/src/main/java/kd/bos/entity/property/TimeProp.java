/* Stand-in for the host class kd.bos.entity.property.TimeProp: a time of day, kept as seconds since midnight. */
package kd.bos.entity.property;

public class TimeProp extends FieldProp {

    public TimeProp() {
        propertyType = Integer.class;
    }

    @Override
    public String getColumnType() {
        return "INT";
    }
}
