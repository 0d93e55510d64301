/*
 * Stand-in host: the user's actions on forms, for the start (kd.bos.host.Host) and tests. Each goes through the
 * view and its plug-ins as the platform would; what the user then sees is recorded on the returned views
 * (BaseView.getMessages, getConfirms, getDownloads, getShownForms, getOperationResults).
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

    /** Opens a form with a parameter built by the caller (custom parameters...). */
    public static BaseView open(FormShowParameter parameter) {
        BaseView view = FormRuntime.open(parameter, null);
        if (view == null) {
            throw new IllegalStateException("Opening " + parameter.getFormId() + " was cancelled by a plug-in");
        }
        return view;
    }

    /** Opens the list of an entity. */
    public static ListView openList(String entity) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(entity);
        return (ListView) open(p);
    }

    public static void setValue(BaseView view, String key, Object value) {
        view.getModel().setValue(key, value);
    }

    public static void setValue(BaseView view, String key, Object value, int row) {
        view.getModel().setValue(key, value, row);
    }

    /** Adds a row to an entry (as the grid's add-row button does) and returns its index. */
    public static int addRow(BaseView view, String entryKey) {
        return view.getModel().createNewEntryRow(entryKey);
    }

    public static void click(BaseView view, String key) {
        Control c = view.getControl(key);
        c.click();
    }

    /** Clicks an item of a toolbar; when the item runs an operation (opKey not null) and is not cancelled, runs it. */
    public static OperationResult itemClick(BaseView view, String toolbarKey, String itemKey, String opKey) {
        Toolbar bar = view.getControl(toolbarKey);
        boolean done = bar.itemClick(itemKey, opKey);
        return done && opKey != null ? view.invokeOperation(opKey) : null;
    }

    public static OperationResult itemClick(BaseView view, String toolbarKey, String itemKey) {
        return itemClick(view, toolbarKey, itemKey, null);
    }

    public static OperationResult invokeOperation(BaseView view, String opKey) {
        return view.invokeOperation(opKey);
    }

    /** Answers the latest confirm box of the view (Yes, No, OK, Cancel...). */
    public static void answerConfirm(BaseView view, MessageBoxResult result) {
        view.answerConfirm(result);
    }

    public static void close(BaseView view) {
        view.close();
    }

    /** A child form returns data to its parent and closes (the parent's closedCallBack hears it). */
    public static void returnAndClose(BaseView view, Object data) {
        view.returnDataToParent(data);
        view.close();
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
