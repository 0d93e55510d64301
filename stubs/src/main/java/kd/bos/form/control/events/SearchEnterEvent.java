/* Stand-in for the host class kd.bos.form.control.events.SearchEnterEvent: text searched in a search box. */
package kd.bos.form.control.events;

import java.util.EventObject;

public class SearchEnterEvent extends EventObject {

    private String text;
    private java.util.List<java.util.Map<String, Object>> searchFields;

    public SearchEnterEvent(Object source) {
        super(source);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public java.util.List<java.util.Map<String, Object>> getSearchFields() {
        return searchFields;
    }

    public void setSearchFields(java.util.List<java.util.Map<String, Object>> searchFields) {
        this.searchFields = searchFields;
    }
}
