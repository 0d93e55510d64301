/* Stand-in for the host class kd.bos.entity.ValueTextItem: a value with the text shown for it. */
package kd.bos.entity;

public class ValueTextItem {

    private String value;
    private String text;

    public ValueTextItem(String value, String text) {
        this.value = value;
        this.text = text;
    }

    public String getValue() {
        return value;
    }

    public String getText() {
        return text;
    }
}
