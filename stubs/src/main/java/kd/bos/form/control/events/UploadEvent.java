/* Stand-in for the host class kd.bos.form.control.events.UploadEvent: files uploaded to a control (their urls). */
package kd.bos.form.control.events;

import java.util.EventObject;

public class UploadEvent extends EventObject {

    private Object[] urls;

    public UploadEvent(Object source) {
        super(source);
    }

    public Object[] getUrls() {
        return urls;
    }

    public void setUrls(Object[] urls) {
        this.urls = urls;
    }
}
