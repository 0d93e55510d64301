/* Stand-in for the host class kd.bos.form.cardentry.CardEntry: an entry shown as cards. */
package kd.bos.form.cardentry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.IntStream;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class CardEntry extends kd.bos.form.control.EntryGrid {

    /** The user clicks a card: its tick turns on or off, it takes the focus and row-click listeners hear it. */
    public void clickCard(int row) {
        int[] rows = state.getSelectedRows();
        boolean ticked = Arrays.stream(rows).anyMatch(r -> r == row);
        selectRows(ticked ? Arrays.stream(rows).filter(r -> r != row).toArray() : IntStream.concat(Arrays.stream(rows), IntStream.of(row)).toArray(), row);
        RowClickEvent e = new RowClickEvent(this);
        e.setRow(row);
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            l.entryRowClick(e);
        }
    }
}
