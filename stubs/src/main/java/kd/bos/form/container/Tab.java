/* Stand-in for the host class kd.bos.form.container.Tab: a tab control; selecting a page goes to its listeners. */
package kd.bos.form.container;

public class Tab extends Container {
}
