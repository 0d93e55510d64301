/* Stand-in for the host class kd.bos.entity.property.MulComboProp: a drop-down field holding several values, stored as ",a,b,". */
package kd.bos.entity.property;

public class MulComboProp extends ComboProp {
}
