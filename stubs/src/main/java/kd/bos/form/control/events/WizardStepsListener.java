/* Stand-in for the host interface kd.bos.form.control.events.WizardStepsListener: hears wizard steps. */
package kd.bos.form.control.events;

public interface WizardStepsListener {

    void update(StepEvent e);
}
