/* Stand-in for the host class kd.bos.entity.property.FieldDefValue: the default value of a field and how it is given. */
package kd.bos.entity.property;

public class FieldDefValue {

    private FieldDefValueType defValueType;
    private Object constValue;

    public FieldDefValueType getDefValueType() {
        return defValueType;
    }

    public void setDefValueType(FieldDefValueType defValueType) {
        this.defValueType = defValueType;
    }

    public Object getConstValue() {
        return constValue;
    }

    public void setConstValue(Object constValue) {
        this.constValue = constValue;
    }
}
