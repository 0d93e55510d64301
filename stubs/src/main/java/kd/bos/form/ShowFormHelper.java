/* Stand-in for the host class kd.bos.form.ShowFormHelper: builds the parameter that opens an entity's list to pick rows. */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    public static ListShowParameter createShowListForm(String entityNumber, boolean multiSelect) {
        return CoreShowFormHelper.createShowListForm(entityNumber, multiSelect);
    }

    /** The same, with the platform's list layout kind (not used by the stand-in). */
    public static ListShowParameter createShowListForm(String entityNumber, boolean multiSelect, int layout) {
        return CoreShowFormHelper.createShowListForm(entityNumber, multiSelect);
    }
}
