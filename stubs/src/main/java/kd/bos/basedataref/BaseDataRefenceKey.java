/* Stand-in for the host class kd.bos.basedataref.BaseDataRefenceKey: one entity field that refers to a basedata object (only its entity is kept: no caller reads the field). */
package kd.bos.basedataref;

public class BaseDataRefenceKey {

    private final String refEntityKey;

    public BaseDataRefenceKey(String refEntityKey, String refPropKey) {
        this.refEntityKey = refEntityKey;
    }

    /** The entity whose data refers to the object. */
    public String getRefEntityKey() {
        return refEntityKey;
    }
}
