/* Stand-in for the host class kd.bos.form.control.AbstractGrid: a grid of entry rows (selection, row listeners). */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;

public class AbstractGrid extends Control {

    protected final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    protected final List<CellClickListener> cellClickListeners = new ArrayList<>();
    protected final List<SelectRowsEventListener> selectRowsListeners = new ArrayList<>();
    protected int[] selectRows = new int[0];

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addCellClickListener(CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    public void addSelectRowsListener(SelectRowsEventListener listener) {
        selectRowsListeners.add(listener);
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /** The user selects rows (the first becomes the entry's current row); row-click listeners hear it. */
    public void selectRows(int... rows) {
        this.selectRows = rows.clone();
        if (rows.length > 0) {
            getModel().setEntryCurrentRowIndex(key, rows[0]);
            RowClickEvent e = new RowClickEvent(this);
            e.setRow(rows[0]);
            for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
                l.entryRowClick(e);
            }
        }
    }

    public void selectRows(int row) {
        selectRows(new int[]{row});
    }
}
