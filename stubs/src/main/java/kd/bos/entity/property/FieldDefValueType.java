/* Stand-in for the host enum kd.bos.entity.property.FieldDefValueType: how a field's default is given. */
package kd.bos.entity.property;

public enum FieldDefValueType {
    /** A constant value. */
    Const
}
