/* Stand-in for the host class kd.bos.entity.property.PKFieldProp: a key-like field (long by default, text in VarcharProp); the primary key "id" is one. */
package kd.bos.entity.property;

public class PKFieldProp extends FieldProp {

    protected String tableGroup;
    /** Whether this is the id property of a reference field ("<name>_id"). */
    boolean refId;

    public PKFieldProp() {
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

    public boolean isRefId() {
        return refId;
    }

    public void setTableGroup(String tableGroup) {
        this.tableGroup = tableGroup;
    }
}
