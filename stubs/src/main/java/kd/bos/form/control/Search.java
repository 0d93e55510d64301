/* Stand-in for the host class kd.bos.form.control.Search: a search box; entered text goes to its listeners. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {

    private final List<SearchEnterListener> listeners = new ArrayList<>();

    public void addEnterListener(SearchEnterListener listener) {
        listeners.add(listener);
    }

    /** The user searches this text (in these fields: searchFields gets [{"fieldName": [...], "value": [text]}]). */
    public void search(String text, String... fields) {
        SearchEnterEvent e = new SearchEnterEvent(this);
        e.setText(text);
        List<java.util.Map<String, Object>> searchFields = new ArrayList<>();
        if (fields.length > 0) {
            java.util.Map<String, Object> m = new java.util.LinkedHashMap<>();
            m.put("fieldName", new ArrayList<>(java.util.Arrays.asList(fields)));
            m.put("value", new ArrayList<>(java.util.Collections.singletonList(text)));
            searchFields.add(m);
        }
        e.setSearchFields(searchFields);
        for (SearchEnterListener l : new ArrayList<>(listeners)) {
            l.search(e);
        }
    }
}
