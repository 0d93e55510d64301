/* Stand-in for the host class kd.bos.entity.property.DateProp. */
package kd.bos.entity.property;

public class DateProp extends DateTimeProp {

    @Override
    protected String pattern() {
        return "yyyy-MM-dd";
    }
}
