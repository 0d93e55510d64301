/* Stand-in for the host class kd.bos.entity.property.ParentBasedataProp: the parent reference of a tree basedata. */
package kd.bos.entity.property;

public class ParentBasedataProp extends BasedataProp {
}
