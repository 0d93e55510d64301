/* Stand-in for the host class kd.bos.form.container.Container: a container of controls. */
package kd.bos.form.container;

public class Container extends kd.bos.form.control.Control {
}
