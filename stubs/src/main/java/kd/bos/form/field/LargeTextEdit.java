/* Stand-in for the host class kd.bos.form.field.LargeTextEdit: the control of a large text field; its detail button opens the full text. */
package kd.bos.form.field;

import java.util.Map;

public class LargeTextEdit extends TextEdit {

    /** The user clicks the detail button: the full text is shown (recorded as a client call). */
    public void detailClick(Map<String, Object> args) {
        clientState.put("detailClick", getModel().getValue(getFieldKey()));
    }
}
