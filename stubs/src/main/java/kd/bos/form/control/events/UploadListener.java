/* Stand-in for the host interface kd.bos.form.control.events.UploadListener: hears uploads to a control. */
package kd.bos.form.control.events;

public interface UploadListener {

    void upload(UploadEvent e);
}
