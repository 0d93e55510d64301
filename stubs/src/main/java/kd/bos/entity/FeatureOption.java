/* Stand-in for the host enum kd.bos.entity.FeatureOption: feature flags of a field (bit values). */
package kd.bos.entity;

public enum FeatureOption {

    /** The value is copied when the object is copied. */
    Copyable(1);

    private final int value;

    FeatureOption(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
