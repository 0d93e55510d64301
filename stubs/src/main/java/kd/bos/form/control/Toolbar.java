/* Stand-in for the host class kd.bos.form.control.Toolbar: a bar of items; an item click goes to its listeners. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {

    protected final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    private final List<kd.bos.form.control.events.UploadListener> uploadListeners = new ArrayList<>();

    public void addUploadListener(kd.bos.form.control.events.UploadListener listener) {
        uploadListeners.add(listener);
    }

    /** The user uploads files (their urls) through the toolbar item callbackKey; the listeners get the urls. */
    public void upload(String callbackKey, Object... urls) {
        kd.bos.form.control.events.UploadEvent e = new kd.bos.form.control.events.UploadEvent(this);
        e.setUrls(urls);
        for (kd.bos.form.control.events.UploadListener l : new ArrayList<>(uploadListeners)) {
            l.upload(e);
        }
    }

    public void addItemClickListener(ItemClickListener listener) {
        if (!itemClickListeners.contains(listener)) {
            itemClickListeners.add(listener);
        }
    }

    public boolean hasItemClickListeners() {
        return !itemClickListeners.isEmpty();
    }

    /** An item click: beforeItemClick to every listener (any may cancel), then itemClick. Returns false when cancelled. */
    public boolean itemClick(String itemKey, String operationKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, operationKey);
        for (ItemClickListener l : new ArrayList<>(itemClickListeners)) {
            l.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return false;
        }
        for (ItemClickListener l : new ArrayList<>(itemClickListeners)) {
            l.itemClick(new ItemClickEvent(this, itemKey, operationKey));
        }
        return true;
    }
}
