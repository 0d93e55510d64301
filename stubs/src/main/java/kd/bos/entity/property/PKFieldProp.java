/* Stand-in for the host class kd.bos.entity.property.PKFieldProp: the primary key field "id". */
package kd.bos.entity.property;

public class PKFieldProp extends LongProp {
}
