/* Stand-in for the host class kd.bos.form.control.Button: a button; a click goes to its listeners. */
package kd.bos.form.control;

public class Button extends Control {

    public void setText(String text) {
        clientState.put("text", text);
    }
}
