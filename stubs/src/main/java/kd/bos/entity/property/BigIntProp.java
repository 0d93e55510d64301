/* Stand-in for the host class kd.bos.entity.property.BigIntProp: a big integer field, held as a Long. */
package kd.bos.entity.property;

public class BigIntProp extends FieldProp {

    public BigIntProp() {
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
