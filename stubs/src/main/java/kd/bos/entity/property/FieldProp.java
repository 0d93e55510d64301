/* Stand-in for the host class kd.bos.entity.property.FieldProp: a stored field of an entity. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class FieldProp extends DynamicSimpleProperty {

    protected boolean mustInput;

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** The SQL column type of the field. */
    public String getColumnType() {
        return "VARCHAR(1000)";
    }
}
