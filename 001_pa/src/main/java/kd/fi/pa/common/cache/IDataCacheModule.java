package kd.fi.pa.common.cache;

/**
 * Cache modules; the code indexes DistributeCache's per-module array, so codes run from 0.
 */
public enum IDataCacheModule {

    /**
     * A new module needs the next unused code, since codes index an array.
     */
    PA(0);

    private final int code;

    IDataCacheModule(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
