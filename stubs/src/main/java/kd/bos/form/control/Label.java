/* Stand-in for the host class kd.bos.form.control.Label: a text label. */
package kd.bos.form.control;

public class Label extends Control {
}
