/* Stand-in for the host class kd.bos.form.control.FilterGrid: a grid where a user builds filter rows on an entity. */
package kd.bos.form.control;

public class FilterGrid extends Control {
}
