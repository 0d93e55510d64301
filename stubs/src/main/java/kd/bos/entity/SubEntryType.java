/* Stand-in for the host class kd.bos.entity.SubEntryType: the row type of a sub-entry. */
package kd.bos.entity;

public class SubEntryType extends EntryType {

    public SubEntryType(String name) {
        super(name);
    }
}
