/* Stand-in for the host class kd.bos.form.control.Search: a search box. */
package kd.bos.form.control;

public class Search extends Control {
}
