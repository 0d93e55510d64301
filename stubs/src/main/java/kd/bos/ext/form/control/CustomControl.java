/* Stand-in for the host class kd.bos.ext.form.control.CustomControl: a custom client control; the data a plug-in sends it is kept. */
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class CustomControl extends Control {

    public Object getData() {
        return clientState.get("data");
    }
}
