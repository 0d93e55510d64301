/* Stand-in for the host class kd.bos.entity.property.LinkEntryProp: the entry that records the source rows a bill was pushed from. */
package kd.bos.entity.property;

public class LinkEntryProp extends EntryProp {
}
