/* Stand-in for the host class kd.bos.metadata.entity.commonfield.DateField: a date-only field. */
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.DateProp;

public class DateField extends DateTimeField {

    @Override
    public DateProp createDynamicProperty() {
        return fill(new DateProp());
    }
}
