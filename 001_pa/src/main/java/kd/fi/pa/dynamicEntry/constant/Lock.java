/*
 * Names the form states in which a field can be locked and offers preset lock lists as
 * comma-separated lowercase names, the format FieldConfiguration stores.
 */
package kd.fi.pa.dynamicEntry.constant;

import java.util.Arrays;
import java.util.stream.Collectors;

public enum  Lock {
    NEW, EDIT, VIEW, SUBMIT, AUDIT;

    /**
     * No states at all, so the field is locked in none.
     */
    public static String UNLOCK() {
        Lock[] locks = {};
        return getString(locks);
    }

    /**
     * Yields "view,submit,audit", the default lock list of FieldConfiguration.
     */
    public static String AFTER_SUBMIT() {
        Lock[] locks = {VIEW, SUBMIT, AUDIT};
        return getString(locks);
    }

    public static String ALWAYS() {
        Lock[] locks = {NEW, EDIT, VIEW, SUBMIT, AUDIT};
        return getString(locks);
    }

    private static String getString(Lock[] locks) {
        return Arrays.stream(locks).map(lock -> {
            return lock.toString().toLowerCase();
        }).collect(Collectors.joining(","));
    }

    @Override
    public String toString() {
        return name().toLowerCase();
    }
}
