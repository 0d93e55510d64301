/* Stand-in for the host class kd.bos.form.container.Wizard: a step wizard; moving to a step goes to its listeners. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.StepEvent;
import kd.bos.form.control.events.WizardStepsListener;

public class Wizard extends Container {

    private final List<WizardStepsListener> listeners = new ArrayList<>();
    private int currentStep;

    public void addWizardStepsListener(WizardStepsListener listener) {
        listeners.add(listener);
    }

    public int getCurrentStep() {
        return currentStep;
    }

    public void setCurrentStep(int step) {
        currentStep = step;
    }

    /** The user moves to a step. */
    public void moveTo(int step) {
        StepEvent e = new StepEvent(this);
        e.setOldValue(currentStep);
        e.setValue(step);
        currentStep = step;
        for (WizardStepsListener l : new ArrayList<>(listeners)) {
            l.update(e);
        }
    }
}
