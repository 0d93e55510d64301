/* Stand-in for the host class kd.bos.entity.property.LongProp. */
package kd.bos.entity.property;

public class LongProp extends PKFieldProp {

    public LongProp() {
        propertyType = Long.class;
    }

    @Override
    public String getColumnType() {
        return "BIGINT";
    }

    @Override
    public Object getDefaultValue() {
        return 0L;
    }
}
