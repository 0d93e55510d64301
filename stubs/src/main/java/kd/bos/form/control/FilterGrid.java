/*
 * Stand-in for the host class kd.bos.form.control.FilterGrid: a grid where a user builds filter rows on an entity.
 * Its state holds the FilterCondition the user built (or the program set with SetValue); the offered columns are
 * the maps plug-ins give (as EntityTypeUtil makes them). Lookups of its basedata fields go to its listeners.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;

public class FilterGrid extends Control {

    /** What the grid holds. */
    public static class FilterGridState {
        private FilterCondition filterCondition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }

        public void setFilterCondition(FilterCondition filterCondition) {
            this.filterCondition = filterCondition == null ? new FilterCondition() : filterCondition;
        }
    }

    private String entityNumber;
    private final FilterGridState state = new FilterGridState();
    private List<?> filterColumns = new ArrayList<>();
    private final List<BeforeFilterF7SelectListener> f7Listeners = new ArrayList<>();

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public FilterGridState getFilterGridState() {
        return state;
    }

    /** Shows a condition in the grid. */
    public void SetValue(FilterCondition condition) {
        state.setFilterCondition(condition);
    }

    public void setFilterColumns(List<?> columns) {
        this.filterColumns = columns == null ? new ArrayList<>() : columns;
    }

    public List<?> getFilterColumns() {
        return filterColumns;
    }

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    /** The user opens the lookup of a basedata column; returns the event (its filters), or null when cancelled. */
    public BeforeFilterF7SelectEvent beforeF7Select(String fieldName) {
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(this, fieldName, null);
        for (BeforeFilterF7SelectListener l : new ArrayList<>(f7Listeners)) {
            l.beforeF7Select(e);
        }
        return e.isCancel() ? null : e;
    }
}
