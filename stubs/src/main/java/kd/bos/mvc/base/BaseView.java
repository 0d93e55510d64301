/*
 * Stand-in for the host class kd.bos.mvc.base.BaseView: the working view of one open form. It is opened by
 * kd.bos.host.FormRuntime, holds the model, page cache, controls and plug-ins, raises the plug-ins' events in the
 * platform's order, and records what a user would see: notifications and messages, confirm boxes waiting for an
 * answer, downloads, shown child forms, client calls, controls shown or hidden.
 */
package kd.bos.mvc.base;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.PageCache;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.Controls;
import kd.bos.host.FormRuntime;
import kd.bos.host.Operations;

public class BaseView implements IFormView, IClientViewProxy {

    /** One message shown to the user: kind (tip, success, error, message), text and detail. */
    public static final class Message {
        public final String kind;
        public final String text;
        public final String detail;

        public Message(String kind, String text, String detail) {
            this.kind = kind;
            this.text = text;
            this.detail = detail;
        }

        @Override
        public String toString() {
            return kind + ": " + text + (detail == null ? "" : " (" + detail + ")");
        }
    }

    /** A confirm box waiting for the user's answer. */
    public static final class Confirm {
        public final String message;
        public final MessageBoxOptions options;
        public final ConfirmTypes type;
        public final ConfirmCallBackListener listener;
        public final String customValue;

        Confirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener, String customValue) {
            this.message = message;
            this.options = options;
            this.type = type;
            this.listener = listener;
            this.customValue = customValue;
        }
    }

    protected String pageId;
    protected FormShowParameter showParameter;
    protected JSONObject formMeta;
    protected BaseView parent;
    protected AbstractFormDataModel model;
    protected final IPageCache pageCache = new PageCache();
    protected final List<IFormPlugin> plugins = new ArrayList<>();
    protected final Map<String, Control> controls = new LinkedHashMap<>();
    protected final List<Message> messages = new ArrayList<>();
    protected final List<Confirm> confirms = new ArrayList<>();
    protected final List<String> downloads = new ArrayList<>();
    protected final Map<String, Boolean> visible = new LinkedHashMap<>();
    protected final List<BaseView> shownForms = new ArrayList<>();
    protected final List<String> clientCalls = new ArrayList<>();
    protected final List<OperationResult> operationResults = new ArrayList<>();
    protected Object returnData;
    protected boolean closed;

    /** Called by FormRuntime before the events start. */
    public void init(String pageId, FormShowParameter parameter, JSONObject formMeta, BaseView parent) {
        this.pageId = pageId;
        this.showParameter = parameter;
        this.formMeta = formMeta == null ? new JSONObject() : formMeta;
        this.parent = parent;
        ((PageCache) pageCache).setPageId(pageId);
        parameter.setPageId(pageId);
        if (parent != null) {
            parameter.setParentPageId(parent.getPageId());
            parameter.setParentFormId(parent.getFormId());
        }
    }

    public void setModel(AbstractFormDataModel model) {
        this.model = model;
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    public JSONObject getFormMeta() {
        return formMeta;
    }

    // ------------------------------------------------------------ identity

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getFormId() {
        return showParameter.getFormId();
    }

    /** The entity of the form's data. */
    @Override
    public String getEntityId() {
        return model != null ? model.getDataEntityType().getName() : getFormId();
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends FormShowParameter> T getFormShowParameter() {
        return (T) showParameter;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return FormRuntime.view(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        // In this stub this gives the same view as getView, with its plug-ins, whereas the
        // platform's getViewNoPlugin gives the view without loading its plug-ins.
        return FormRuntime.view(pageId);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        key = key.toLowerCase(java.util.Locale.ROOT); // keys are matched without case, as the platform does
        Control c = controls.get(key);
        if (c == null) {
            c = Controls.create(this, key);
            OnGetControlArgs e = new OnGetControlArgs(this, key, c);
            for (IFormPlugin p : plugins) {
                p.onGetControl(e);
            }
            c = e.getControl();
            if (c != null) {
                if (c.getKey() == null) {
                    c.setKey(key);
                }
                if (c.getView() == null) {
                    c.setView(this);
                }
                controls.put(key, c);
            }
        }
        return (T) c;
    }

    /** The controls made so far (those the plug-ins asked for), by key. */
    public Map<String, Control> getControls() {
        return controls;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> type) {
        if (type.isInstance(this)) {
            return (T) this;
        }
        throw new IllegalArgumentException("No view service " + type.getName());
    }

    // ------------------------------------------------------------ child forms

    @Override
    public void showForm(FormShowParameter parameter) {
        BaseView child;
        try {
            // The child opens here within this call, so its opening events run before showForm
            // returns and its errors reach this caller; the platform instead sends the form to the
            // client, which opens it afterwards.
            child = FormRuntime.open(parameter, this);
        } catch (RuntimeException e) {
            if (parameter.getOpenStyle().getShowType() != kd.bos.form.ShowType.InContainer) {
                throw e;
            }
            // a form in a container loads on its own: its failure shows in it, the parent form goes on
            showErrorNotification(String.valueOf(e));
            return;
        }
        if (child != null) {
            shownForms.add(child);
        }
    }

    /** The child forms this view opened, in order. */
    public List<BaseView> getShownForms() {
        return shownForms;
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    @Override
    public void setReturnData(Object data) {
        this.returnData = data;
    }

    @Override
    public Object getReturnData() {
        return returnData;
    }

    /** Closes the form: beforeClosed (may cancel), then the parent's close callback hears what it returned. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        for (IFormPlugin p : plugins) {
            p.beforeClosed(before);
        }
        if (before.isCancel()) {
            return;
        }
        closed = true;
        FormRuntime.closed(this);
        CloseCallBack callBack = showParameter.getCloseCallBack();
        if (parent != null && callBack != null) {
            parent.closedCallBack(callBack, returnData, this);
        }
    }

    protected void closedCallBack(CloseCallBack callBack, Object data, BaseView child) {
        ClosedCallBackEvent e = new ClosedCallBackEvent(this, callBack.getActionId(), data, child);
        for (Object target : targets(callBack.getPlugin(), callBack.getClassName())) {
            invokeEvent(target, "closedCallBack", ClosedCallBackEvent.class, e);
        }
    }

    /** The plug-ins an answer goes to: the object given (if it is one of them or has the method), else by class name. */
    private List<Object> targets(Object plugin, String className) {
        List<Object> list = new ArrayList<>();
        if (plugin != null) {
            list.add(plugin);
            return list;
        }
        for (IFormPlugin p : plugins) {
            if (className == null || p.getClass().getName().equals(className)) {
                list.add(p);
            }
        }
        return list;
    }

    private static void invokeEvent(Object target, String method, Class<?> argType, Object arg) {
        if (target instanceof IFormPlugin) {
            if (arg instanceof ClosedCallBackEvent) {
                ((IFormPlugin) target).closedCallBack((ClosedCallBackEvent) arg);
            } else {
                ((IFormPlugin) target).confirmCallBack((MessageBoxClosedEvent) arg);
            }
            return;
        }
        try {
            java.lang.reflect.Method m = target.getClass().getMethod(method, argType);
            m.invoke(target, arg);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(target.getClass().getName() + " has no " + method, e);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------ operations

    @Override
    public OperationResult invokeOperation(String opKey) {
        return invokeOperation(opKey, OperateOption.create());
    }

    /**
     * Runs an operation of the form: beforeDoOperation (a plug-in may cancel), the operation itself
     * (kd.bos.host.Operations for data operations, the entry operations on the model), then afterDoOperation.
     */
    @Override
    public OperationResult invokeOperation(String opKey, OperateOption option) {
        String opType = Operations.typeOf(formMeta, opKey);
        FormOperate op = Operations.newOperate(opType);
        op.setOperateKey(opKey);
        op.setType(opType);
        op.setOption(option);
        op.setView(this);
        op.setListSelectedData(selectedRows());
        return invokeOperation(op);
    }

    /** Runs an operation already made, as a confirmed operation runs again (FormOperate.confirmCallBack). */
    public OperationResult invokeOperation(FormOperate op) {
        String opKey = op.getOperateKey();
        String opType = op.getType();
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op, op.getListSelectedData());
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeDoOperation(before);
            if (before.isCancel()) {
                break;
            }
        }
        OperationResult result;
        if (before.isCancel()) {
            result = new OperationResult();
            result.setOperateKey(opKey);
            result.setSuccess(false);
            result.setMessage(before.getCancelMessage());
            if (before.getCancelMessage() != null) {
                showErrorNotification(before.getCancelMessage());
            }
            return result;
        }
        result = doOperation(opKey, opType, op.getOption());
        operationResults.add(result);
        // a refresh runs in the view, not through the operation service: its plug-ins get no operation result
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, opKey, "refresh".equals(opType) ? null : result);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.afterDoOperation(after);
        }
        return result;
    }

    /** The rows an operation of this view works on (a list's selection; none on a form). */
    protected ListSelectedRowCollection selectedRows() {
        return new ListSelectedRowCollection();
    }

    /** The operation itself on this form's data. */
    protected OperationResult doOperation(String opKey, String opType, OperateOption option) {
        return Operations.executeOnForm(this, opKey, opType, option);
    }

    public List<OperationResult> getOperationResults() {
        return operationResults;
    }

    @Override
    public void showOperationResult(OperationResult result) {
        if (result.isSuccess()) {
            if (result.getMessage() != null) {
                showSuccessNotification(result.getMessage());
            }
        } else {
            messages.add(new Message("error", result.getAllMessage(), null));
        }
    }

    // ------------------------------------------------------------ messages

    public List<Message> getMessages() {
        return messages;
    }

    /** The texts of the recorded messages of one kind (tip, success, error, message), or of all when kind is null. */
    public List<String> getMessages(String kind) {
        List<String> list = new ArrayList<>();
        for (Message m : messages) {
            if (kind == null || kind.equals(m.kind)) {
                list.add(m.text);
            }
        }
        return list;
    }

    @Override
    public void showTipNotification(String message) {
        messages.add(new Message("tip", message, null));
    }

    @Override
    public void showTipNotification(String message, int delay) {
        // The delay is ignored here and in showSuccessNotification below, whereas the platform
        // keeps the notification on screen for that time.
        showTipNotification(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        messages.add(new Message("success", message, null));
    }

    @Override
    public void showSuccessNotification(String message, int delay) {
        showSuccessNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        messages.add(new Message("error", message, null));
    }

    @Override
    public void showMessage(String message) {
        messages.add(new Message("message", message, null));
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        // The message type is ignored, and every such message is recorded with the kind message.
        messages.add(new Message("message", message, detail));
    }

    @Override
    public void showErrMessage(String message, String detail) {
        messages.add(new Message("error", message, detail));
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options) {
        showConfirm(message, options, ConfirmTypes.Default, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, options, ConfirmTypes.Default, listener);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        confirms.add(new Confirm(message, options, type, listener, null));
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
            Map<Integer, String> buttonCaptions, String customValue) {
        // The detail text and the button captions are dropped in this stub, whereas the platform
        // shows them in the confirm box.
        confirms.add(new Confirm(message, options, type, listener, customValue));
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        // The detail is dropped here as well.
        showConfirm(message, options, type, listener);
    }

    /** Confirm boxes not yet answered, oldest first. */
    public List<Confirm> getConfirms() {
        return confirms;
    }

    /** The user answers the latest confirm box: its listener's plug-in (or every plug-in) hears confirmCallBack. */
    public void answerConfirm(MessageBoxResult result) {
        if (confirms.isEmpty()) {
            throw new IllegalStateException("No confirm box is open on " + getFormId());
        }
        Confirm c = confirms.remove(confirms.size() - 1);
        if (c.listener == null) {
            return;
        }
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, c.listener.getCallBackId(), result, c.customValue);
        for (Object target : targets(c.listener.getPlugin(), null)) {
            invokeEvent(target, "confirmCallBack", MessageBoxClosedEvent.class, e);
        }
    }

    @Override
    public void download(String url) {
        downloads.add(url);
    }

    public List<String> getDownloads() {
        return downloads;
    }

    // ------------------------------------------------------------ control states (no screen: shown/hidden is recorded, nothing locked)

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    /** What the plug-ins last set a control's visibility to; null when they never set it (it keeps its designed state). */
    public Boolean getVisible(String key) {
        return visible.get(key);
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
    }

    @Override
    public void setEnable(Boolean value, int row, String... keys) {
    }

    @Override
    public void updateView() {
        clientCalls.add("updateView");
    }

    @Override
    public void updateView(String key) {
        clientCalls.add("updateView " + key);
    }

    @Override
    public void updateView(String key, int row) {
        clientCalls.add("updateView " + key + " " + row);
    }

    @Override
    public void setStatus(OperationStatus status) {
        showParameter.setStatus(status);
    }

    @Override
    public void sendFormAction(IFormView view) {
        clientCalls.add("sendFormAction " + view.getPageId());
    }

    @Override
    public void cacheFormShowParameter() {
        // the parameter object is kept on this view
    }

    @Override
    public void addCustomControls(String... keys) {
        clientCalls.add("addCustomControls " + Arrays.toString(keys));
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        clientCalls.add("updateControlMetadata " + key + " " + metadata);
    }

    @Override
    public void createControlIndex(List<?> controls) {
        clientCalls.add("createControlIndex " + controls.size());
    }

    @Override
    public void invokeControlMethod(String key, String methodName, Object... args) {
        clientCalls.add(key + "." + methodName + Arrays.toString(args));
    }

    @Override
    public void preInvokeControlMethod(String key, String methodName, Object... args) {
        invokeControlMethod(key, methodName, args);
    }

    /** Client-side calls recorded (view updates, control methods), in order. */
    public List<String> getClientCalls() {
        return clientCalls;
    }

    /** The entity type of the form's data (for subclasses and the runtime). */
    public MainEntityType getEntityType() {
        return model.getDataEntityType();
    }
}
