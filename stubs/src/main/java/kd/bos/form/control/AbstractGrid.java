/* Stand-in for the host class kd.bos.form.control.AbstractGrid: a grid of entry rows (selection, focus, row and link listeners). */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class AbstractGrid extends kd.bos.form.container.Container {

    /** The selected rows and the focused row of the grid (the focus row becomes the entry's current row). */
    public class GridState {
        private int[] selectedRows = new int[0];
        private int focusRow = -1;

        public int[] getSelectedRows() {
            return selectedRows.clone();
        }

        public int getFocusRow() {
            return focusRow;
        }

        public void setFocusRow(int focusRow) {
            this.focusRow = focusRow;
            if (focusRow >= 0) {
                getModel().setEntryCurrentRowIndex(key, focusRow);
            }
        }
    }

    protected final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    protected final List<CellClickListener> cellClickListeners = new ArrayList<>();
    protected final List<SelectRowsEventListener> selectRowsListeners = new ArrayList<>();
    protected final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    protected final GridState state = new GridState();

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addCellClickListener(CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    public void addSelectRowsListener(SelectRowsEventListener listener) {
        selectRowsListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    /** Kept for callers; this stand-in draws no cells, so the styles are not kept. */
    public void setCellStyle(List<CellStyle> styles) {
    }

    public GridState getEntryState() {
        return state;
    }

    public void clearEntryState() {
        state.selectedRows = new int[0];
        state.focusRow = -1;
    }

    public int[] getSelectRows() {
        return state.getSelectedRows();
    }

    /** Selects rows (as the program does); the focus row becomes the entry's current row. */
    public void selectRows(int[] rows, int focusRow) {
        state.selectedRows = rows.clone();
        state.setFocusRow(focusRow);
    }

    /** The user ticks rows of the grid: they become the selection and select-rows listeners hear the change. */
    public void tickRows(int... rows) {
        SelectRowsEvent e = new SelectRowsEvent(this);
        e.setOldRows(java.util.Arrays.stream(state.selectedRows).boxed().collect(java.util.stream.Collectors.toList()));
        e.setNewRows(java.util.Arrays.stream(rows).boxed().collect(java.util.stream.Collectors.toList()));
        state.selectedRows = rows.clone();
        for (SelectRowsEventListener l : new ArrayList<>(selectRowsListeners)) {
            l.selectRowsChange(e);
        }
    }

    public void selectRows(int row) {
        selectRows(new int[]{row}, row);
    }

    /** The user clicks a row: it is selected and row-click listeners hear it. */
    public void clickRow(int row) {
        selectRows(row);
        RowClickEvent e = new RowClickEvent(this);
        e.setRow(row);
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            l.entryRowClick(e);
        }
    }

    /** The user clicks a cell (a field, or a button column) of a row: cell-click listeners hear it. */
    public void clickCell(String fieldKey, int row) {
        kd.bos.form.control.events.CellClickEvent e = new kd.bos.form.control.events.CellClickEvent(this);
        e.setFieldKey(fieldKey);
        e.setRow(row);
        for (CellClickListener l : new ArrayList<>(cellClickListeners)) {
            l.cellClick(e);
        }
    }

    /** The user clicks a link cell. */
    public void hyperLinkClick(String fieldName, int row) {
        HyperLinkClickEvent e = new HyperLinkClickEvent(this, fieldName, row);
        for (HyperLinkClickListener l : new ArrayList<>(hyperLinkListeners)) {
            l.hyperLinkClick(e);
        }
    }
}
