/* Stand-in for the host class kd.bos.entity.property.DateTimeProp. */
package kd.bos.entity.property;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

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

    /** The text a date is stored as (in the row's time zone: the process default). */
    public String format(DynamicObject row, Date value) {
        return new SimpleDateFormat(pattern()).format(value);
    }

    public Object parse(DynamicObject row, String text) {
        try {
            return new SimpleDateFormat(pattern()).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Bad date " + text, e);
        }
    }

    protected String pattern() {
        return "yyyy-MM-dd HH:mm:ss";
    }
}
