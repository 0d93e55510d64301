/*
 * Serializable holder for an adjustment type: lists of prior measure ids and prior dimension ids,
 * plus a data filter string.
 */
package kd.fi.pa.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DataAdjustTypeDTO implements Serializable {

    private static final long serialVersionUID = -2514330329045717677L;

    /**
     * Starts as an empty list, so the getter returns non-null unless a setter passes null; the
     * setter stores the given list itself, not a copy.
     */
    private List<Long> priorMeasure = new ArrayList<>();

    /**
     * Same rules as priorMeasure: empty at start, and replaced by the very list handed to
     * setPriorDimensions.
     */
    private List<Long> priorDimension = new ArrayList<>();

    private String dataFilter;

    public List<Long> getPriorMeasures() {
        return priorMeasure;
    }

    public void setPriorMeasures(List<Long> topMeasure) {
        this.priorMeasure = topMeasure;
    }

    public List<Long> getPriorDimensions() {
        return priorDimension;
    }

    public void setPriorDimensions(List<Long> topDimension) {
        this.priorDimension = topDimension;
    }

    public String getDataFilter() {
        return dataFilter;
    }

    public void setDataFilter(String dataFilter) {
        this.dataFilter = dataFilter;
    }
}
