/* Stand-in for the host class kd.bos.entity.property.ItemClassProp: a reference whose entity is chosen by another field (its type property). */
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {

    private String typePropName;

    /** The name of the ItemClassTypeProp that holds the referenced entity's number. */
    public String getTypePropName() {
        return typePropName;
    }

    public void setTypePropName(String typePropName) {
        this.typePropName = typePropName;
    }
}
