/* Stand-in for the host class kd.bos.entity.property.VarcharProp: a text key field, e.g. the id of an entity keyed by strings. */
package kd.bos.entity.property;

public class VarcharProp extends PKFieldProp {

    public VarcharProp() {
        propertyType = String.class;
    }

    @Override
    public String getColumnType() {
        return "VARCHAR(255)";
    }

    @Override
    public Object getDefaultValue() {
        return "";
    }
}
