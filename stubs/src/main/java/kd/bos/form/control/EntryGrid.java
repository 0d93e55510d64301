/* Stand-in for the host class kd.bos.form.control.EntryGrid: the grid of an entry. */
package kd.bos.form.control;

public class EntryGrid extends AbstractGrid {

    public String getEntryKey() {
        return key;
    }
}
