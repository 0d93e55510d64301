/* Stand-in for the host class kd.bos.filter.SchemeFilterColumn: a column of a filter scheme, with its compare types. */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.CompareType;

public class SchemeFilterColumn extends FilterColumn {

    private List<CompareType> compareTypes = new ArrayList<>();

    public SchemeFilterColumn() {
    }

    public SchemeFilterColumn(String fieldName, List<CompareType> compareTypes) {
        super(fieldName);
        this.compareTypes = compareTypes == null ? new ArrayList<>() : compareTypes;
    }

    protected List<CompareType> getCompareTypes() {
        return compareTypes;
    }
}
