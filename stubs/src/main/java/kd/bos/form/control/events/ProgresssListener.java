/* Stand-in for the host interface kd.bos.form.control.events.ProgresssListener: gives a progress bar its progress. */
package kd.bos.form.control.events;

public interface ProgresssListener {

    void onProgress(ProgressEvent e);
}
