/*
 * Stand-in for the host class kd.bos.form.control.Control: a control of an open form, known by its key. It keeps its
 * listeners; the view (kd.bos.mvc.base.BaseView) fires them when the user clicks.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;

public class Control {

    protected String key;
    protected IFormView view;
    protected IDataModel model;

    protected final List<ClickListener> clickListeners = new ArrayList<>();
    /** What plug-ins set on the control for the client (data, properties), by name; CustomControl reads "data" back. */
    protected final Map<String, Object> clientState = new LinkedHashMap<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return model != null ? model : view == null ? null : view.getModel();
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    public void addClickListener(ClickListener listener) {
        if (!clickListeners.contains(listener)) {
            clickListeners.add(listener);
        }
    }

    /** A click: beforeClick to every listener (any may cancel), then click. Returns false when cancelled. */
    public boolean click() {
        BeforeClickEvent before = new BeforeClickEvent(this);
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.beforeClick(before);
        }
        if (before.isCancel()) {
            return false;
        }
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.click(new EventObject(this));
        }
        return true;
    }

    public void setData(Object data) {
        clientState.put("data", data);
    }
}
