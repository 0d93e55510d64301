/* Stand-in for the host class kd.bos.form.container.Wizard: a step wizard. */
package kd.bos.form.container;

public class Wizard extends Container {
}
