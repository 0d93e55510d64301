/* Stand-in for the host class kd.bos.entity.EntryType: the row type of an entry. */
package kd.bos.entity;

public class EntryType extends EntityType {

    public EntryType(String name) {
        super(name);
    }
}
