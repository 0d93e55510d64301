/* Stand-in for the host class kd.bos.form.container.Wizard: a step wizard. Nothing in this stand-in moves its
 * steps, so step listeners are accepted and never called. */
package kd.bos.form.container;

import kd.bos.form.control.events.WizardStepsListener;

public class Wizard extends Container {

    /** Kept for callers; no step change is ever sent (see the class comment). */
    public void addWizardStepsListener(WizardStepsListener listener) {
    }
}
