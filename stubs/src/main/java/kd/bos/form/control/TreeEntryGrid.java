/* Stand-in for the host class kd.bos.form.control.TreeEntryGrid: the grid of an entry shown as a tree (rows with parent rows). */
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {
}
