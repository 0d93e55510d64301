/*
 * Names the form states in which a field can be shown, including an INIT state that Lock lacks,
 * and builds preset visibility lists as comma-separated lowercase names for FieldConfiguration.
 */
package kd.fi.pa.dynamicEntry.constant;

import java.util.Arrays;
import java.util.stream.Collectors;

public enum Visible {

    INIT, NEW, EDIT, VIEW, SUBMIT, AUDIT;

    public static String INVISIBLE() {
        Visible[] visibles = {};
        return getString(visibles);
    }

    public static String DRAFT() {
        Visible[] visibles = {INIT, EDIT};
        return getString(visibles);
    }

    /**
     * Yields "init,view,submit,audit": shown in init and from view onward, but hidden in new and
     * edit.
     */
    public static String AFTER_SUBMIT() {
        Visible[] visibles = {INIT, VIEW, SUBMIT, AUDIT};
        return getString(visibles);
    }

    public static String ALWAYS() {
        Visible[] visibles = {INIT, NEW, EDIT, VIEW, SUBMIT, AUDIT};
        return getString(visibles);
    }

    private static String getString(Visible[] visibles) {
        return Arrays.stream(visibles).map(visible -> {
            return visible.toString().toLowerCase();
        }).collect(Collectors.joining(","));
    }

    @Override
    public String toString() {
        return name().toLowerCase();
    }
}
