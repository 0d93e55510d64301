/* Stand-in for the host class kd.bos.form.control.Label: a text label. */
package kd.bos.form.control;

public class Label extends Control {

    private String text;

    public void setText(String text) {
        this.text = text;
        clientState.put("text", text);
    }

    public String getText() {
        return text;
    }
}
