/* Stand-in for the host class kd.bos.entity.BasedataEntityType. */
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {

    public BasedataEntityType(String name) {
        super(name);
    }
}
