/* Stand-in for the host class kd.bos.form.control.AttachmentPanel: a panel of uploaded attachments (name, url); an upload goes to its listeners. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {

    private final List<Map<String, Object>> attachments = new ArrayList<>();
    private final List<UploadListener> listeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        listeners.add(listener);
    }

    public List<Map<String, Object>> getAttachmentData() {
        return attachments;
    }

    /** The user uploads a file kept at url (e.g. in the temp file cache). */
    public void upload(String name, String url) {
        Map<String, Object> attachment = new HashMap<>();
        attachment.put("name", name);
        attachment.put("url", url);
        attachments.add(attachment);
        UploadEvent e = new UploadEvent(this);
        e.setUrls(new Object[]{url});
        for (UploadListener l : new ArrayList<>(listeners)) {
            l.upload(e);
        }
    }
}
