/* Stand-in for the host class kd.bos.entity.property.SubEntryProp: a sub-entry under an entry row. */
package kd.bos.entity.property;

public class SubEntryProp extends EntryProp {
}
