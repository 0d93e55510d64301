/* Stand-in for the host class kd.bos.entity.filter.FilterObject: what a FilterBuilder built (text, QFilter, fields). */
package kd.bos.entity.filter;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class FilterObject {

    private String filter = "";
    private QFilter qFilter;
    private final Map<String, FilterField> allFilterFields = new LinkedHashMap<>();

    /** The condition as readable text. */
    public String getFilter() {
        return filter;
    }

    void setFilter(String filter) {
        this.filter = filter;
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    void setQFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    public Map<String, FilterField> getAllFilterFields() {
        return allFilterFields;
    }
}
