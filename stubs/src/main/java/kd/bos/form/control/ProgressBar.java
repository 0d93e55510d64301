/* Stand-in for the host class kd.bos.form.control.ProgressBar: a progress bar that polls its listeners. */
package kd.bos.form.control;

public class ProgressBar extends Control {
}
