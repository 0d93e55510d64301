/* Stand-in for the host class kd.bos.form.control.SubEntryGrid: the grid of a sub-entry. */
package kd.bos.form.control;

public class SubEntryGrid extends EntryGrid {
}
