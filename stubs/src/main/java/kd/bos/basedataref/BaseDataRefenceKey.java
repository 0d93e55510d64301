/* Stand-in for the host class kd.bos.basedataref.BaseDataRefenceKey: one entity field that refers to a basedata object. */
package kd.bos.basedataref;

public class BaseDataRefenceKey {

    private final String refEntityKey;
    private final String refPropKey;

    public BaseDataRefenceKey(String refEntityKey, String refPropKey) {
        this.refEntityKey = refEntityKey;
        this.refPropKey = refPropKey;
    }

    /** The entity whose data refers to the object. */
    public String getRefEntityKey() {
        return refEntityKey;
    }

    @Override
    public String toString() {
        return refEntityKey + "." + refPropKey;
    }
}
