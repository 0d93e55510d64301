/* Stand-in for the host class kd.bos.form.control.ProgressBar: a progress bar; while started, poll() asks its listeners for the progress. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {

    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean running;
    private int percent;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    /**
     * The text is ignored in this stub, so only the percent is kept, unlike the host bar, which
     * also shows the text.
     */
    public void setPercent(int percent, String text) {
        this.percent = percent;
    }

    /** The client polls a running bar: listeners give the progress. Returns it. */
    public int poll() {
        if (running) {
            ProgressEvent e = new ProgressEvent(this);
            e.setProgress(percent);
            for (ProgresssListener l : new ArrayList<>(listeners)) {
                l.onProgress(e);
            }
            percent = e.getProgress();
        }
        return percent;
    }
}
