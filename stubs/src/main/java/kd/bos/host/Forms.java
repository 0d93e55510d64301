/*
 * Stand-in host: the user's actions on forms, for the start (kd.bos.host.Host) and tests. Each goes through the
 * view and its plug-ins as the platform would; what the user then sees is recorded on the returned views
 * (BaseView.getMessages, getConfirms, getDownloads, getShownForms, getOperationResults). As on the platform, a
 * business exception (KDException) a plug-in throws during an action is shown to the user as an error message
 * (recorded on the view) instead of ending the action's caller; other exceptions propagate.
 */
package kd.bos.host;

import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;

public final class Forms {

    private Forms() {
    }

    private static <T> T shown(BaseView view, java.util.function.Supplier<T> action) {
        try {
            return action.get();
        } catch (kd.bos.exception.KDException e) {
            view.showErrorNotification(e.getMessage());
            return null;
        }
    }

    private static void shown(BaseView view, Runnable action) {
        shown(view, () -> {
            action.run();
            return null;
        });
    }

    /** Opens a form new (a bill or basedata form, a dynamic form, a report). */
    public static BaseView openForm(String formId) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return open(p);
    }

    /** Opens a bill or basedata form on the object with this primary key. */
    public static BaseView openForm(String formId, Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pk);
        p.setBillStatus(BillOperationStatus.EDIT);
        return open(p);
    }

    /** Opens a form with a parameter built by the caller (custom parameters...); a plug-in's cancel throws its message. */
    public static BaseView open(FormShowParameter parameter) {
        return FormRuntime.open(parameter, null);
    }

    /** Opens the list of an entity. */
    public static ListView openList(String entity) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(entity);
        return (ListView) open(p);
    }

    public static void setValue(BaseView view, String key, Object value) {
        shown(view, () -> view.getModel().setValue(key, value));
    }

    public static void setValue(BaseView view, String key, Object value, int row) {
        shown(view, () -> view.getModel().setValue(key, value, row));
    }

    /** Adds a row to an entry (as the grid's add-row button does) and returns its index. */
    public static int addRow(BaseView view, String entryKey) {
        return view.getModel().createNewEntryRow(entryKey);
    }

    public static void click(BaseView view, String key) {
        Control c = view.getControl(key);
        shown(view, () -> {
            c.click();
        });
    }

    /** A custom control of the form sends an event (its name and argument text) to the form's plug-ins. */
    public static void customEvent(BaseView view, String key, String eventName, String eventArgs) {
        kd.bos.form.events.CustomEventArgs e = new kd.bos.form.events.CustomEventArgs(view.getControl(key), key, eventName, eventArgs);
        shown(view, () -> view.getPlugins().forEach(p -> p.customEvent(e)));
    }

    /** Clicks an item of a toolbar; when the item runs an operation (opKey not null) and is not cancelled, runs it. */
    public static OperationResult itemClick(BaseView view, String toolbarKey, String itemKey, String opKey) {
        Toolbar bar = view.getControl(toolbarKey);
        return shown(view, () -> bar.itemClick(itemKey, opKey) && opKey != null ? view.invokeOperation(opKey) : null);
    }

    public static OperationResult itemClick(BaseView view, String toolbarKey, String itemKey) {
        return itemClick(view, toolbarKey, itemKey, null);
    }

    /** Clicks an item of the toolbar the plug-ins listen to (the first such toolbar of the view). */
    public static OperationResult itemClick(BaseView view, String itemKey) {
        for (Map.Entry<String, Control> c : view.getControls().entrySet()) {
            if (c.getValue() instanceof Toolbar && ((Toolbar) c.getValue()).hasItemClickListeners()) {
                return itemClick(view, c.getKey(), itemKey, null);
            }
        }
        throw new IllegalStateException("No plug-in of " + view.getFormId() + " listens to a toolbar");
    }

    public static OperationResult invokeOperation(BaseView view, String opKey) {
        return shown(view, () -> view.invokeOperation(opKey));
    }

    /** Answers the latest confirm box of the view (Yes, No, OK, Cancel...). */
    public static void answerConfirm(BaseView view, MessageBoxResult result) {
        shown(view, () -> view.answerConfirm(result));
    }

    public static void close(BaseView view) {
        shown(view, view::close);
    }

    public static void selectListRows(ListView list, Object... pks) {
        list.select(pks);
    }

    /** Picks rows in a lookup list: returned to the form that opened it, and the list closes. */
    public static void pick(ListView list, Object... pks) {
        list.pick(pks);
    }

    /** Searches a list's filter panel with these field values. */
    public static void search(ListView list, Map<String, List<Object>> values) {
        list.search(values);
    }

    /** Opens the lookup list of a basedata field (beforeF7Select first); returns it, or null when cancelled. */
    public static ListView openF7(BaseView view, String fieldKey, int row) {
        BasedataEdit edit = view.getControl(fieldKey);
        return edit.showLookup(row);
    }

    /** The user presses search on a report's filter panel ("reportfilterap"): the report queries again. */
    public static void searchReport(BaseView report) {
        kd.bos.report.filter.ReportFilter filter = report.getControl("reportfilterap");
        filter.search();
    }

    /** The last form a view opened. */
    public static BaseView lastShown(BaseView view) {
        List<BaseView> shown = view.getShownForms();
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }
}
