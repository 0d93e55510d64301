/* Stand-in for the host class kd.bos.entity.BasedataEntityType. */
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {

    public BasedataEntityType(String name) {
        super(name);
    }

    /** The number field: basedata of the stand-in keep their number in "number" (null when the entity has none). */
    public String getNumberProperty() {
        return getProperty("number") == null ? null : "number";
    }

    /** The name field: "name" (null when the entity has none). */
    public String getNameProperty() {
        return getProperty("name") == null ? null : "name";
    }

    /** How versions of a basedata share a master id; 2 = by a master id field ("masterid"), 0 = none. */
    public int getMasteridType() {
        return getProperty("masterid") == null ? 0 : 2;
    }
}
