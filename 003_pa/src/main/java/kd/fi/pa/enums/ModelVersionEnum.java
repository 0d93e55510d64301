package kd.fi.pa.enums;

/**
 * Version of an analysis model ("version" of pa_analysismodel). Only new-version models, code "1",
 * are offered and run; older ones must be upgraded first.
 */
public enum ModelVersionEnum {
    // 旧版本模型，需升级
    old_version(0),
    // 新版本模型
    new_version(1);

    private final int code;

    ModelVersionEnum(int code) {
        this.code = code;
    }

    /**
     * The int form of the code. The stored field holds it as a string, see getCodeStr.
     */
    public int getCode() {
        return code;
    }

    /**
     * The code as the version field stores it, e.g. "1".
     */
    public String getCodeStr() {
        // Compare the stored version with this, not with name(), which is "new_version".
        return String.valueOf(code);
    }
}
