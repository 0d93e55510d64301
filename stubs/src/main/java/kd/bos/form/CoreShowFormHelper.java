/* Stand-in for the host class kd.bos.form.CoreShowFormHelper: builds the parameter that opens an entity's list to pick rows. */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class CoreShowFormHelper {

    public static ListShowParameter createShowListForm(String entityNumber, boolean multiSelect) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(entityNumber);
        p.setLookUp(true);
        p.setMultiSelect(multiSelect);
        p.getOpenStyle().setShowType(ShowType.Modal);
        return p;
    }
}
