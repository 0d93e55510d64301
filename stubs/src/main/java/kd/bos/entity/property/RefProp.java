/* Stand-in for the host class kd.bos.entity.property.RefProp: a field of a referenced entity that is loaded with the reference. */
package kd.bos.entity.property;

public class RefProp {

    private final String name;

    public RefProp(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
