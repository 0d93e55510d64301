/* Stand-in for the host class kd.bos.entity.property.FlexProp: a flex field, a reference to a combination of auxiliary values. */
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {
}
