package kd.fi.pa.enginealgox.utils;

/**
 * Names the engine derives from other names.
 */
public class FieldUtil {

    private static final String CONFIG_KEY_PREFIX = "pa_engine_config_";

    private static final String OTHER_ALIAS_PREFIX = "other_";

    private FieldUtil() {
    }

    /**
     * Distributed cache key of the ConfigDTOManager of the execution log with this id.
     */
    public static String configFormat(String executionLogId) {
        // For example, id "123" gives "pa_engine_config_123".
        return CONFIG_KEY_PREFIX + executionLogId;
    }

    /**
     * Select item for a field that is not a dimension or measure: the field path, a space and an
     * alias made of the path with dots replaced, e.g. "entry.seq other_entry_seq".
     */
    public static String otherFormatAlias(String field) {
        // Only dots are replaced. For example, "a.b.c" gives "a.b.c other_a_b_c".
        return field + " " + OTHER_ALIAS_PREFIX + field.replace('.', '_');
    }
}
