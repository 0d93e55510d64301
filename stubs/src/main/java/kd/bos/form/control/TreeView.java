/* Stand-in for the host class kd.bos.form.control.TreeView: a tree of nodes. */
package kd.bos.form.control;

public class TreeView extends Control {
}
