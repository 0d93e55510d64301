package kd.fi.pa.common.cache;

/**
 * Cache regions of the application. The code indexes DistributeCache's per-module array, so codes
 * run from 0 without gaps; the constant's name names the backing cache.
 */
public enum IDataCacheModule {
    // 利润分析
    PA(0);

    private final int code;

    IDataCacheModule(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
