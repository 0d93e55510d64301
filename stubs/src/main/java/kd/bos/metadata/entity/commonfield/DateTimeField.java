/* Stand-in for the host class kd.bos.metadata.entity.commonfield.DateTimeField: a date-and-time field. */
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.DateTimeProp;

public class DateTimeField extends Field<DateTimeProp> {

    public DateTimeProp createDynamicProperty() {
        return fill(new DateTimeProp());
    }
}
