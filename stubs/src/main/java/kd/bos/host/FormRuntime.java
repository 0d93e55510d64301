/*
 * Stand-in host: the form runtime. Opens forms from their metadata (metadata/<formId>.json: "type", fields and
 * entries or "entity", "plugins" in order, "listplugins" for the entity's list, "operations", "controls",
 * "listfilters"; a list shown with its own list form id, e.g. "pa_bos_list", also gets that form's "plugins";
 * a report's "listdataplugin"/"treedataplugin") and raises the plug-ins' events in the platform's order:
 * loadCustomControlMetas (with the show parameter as source), initialize (the model exists, with the metadata's type), preOpenForm (may cancel), getEntityType,
 * createNewData or load when a BillShowParameter names a primary key (afterCreateNewData / afterLoadData),
 * registerListener (plug-ins read the form's data there), beforeBindData, afterBindData. Keeps the open views by page id.
 */
package kd.bos.host;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;

public final class FormRuntime {

    private static final Map<String, BaseView> VIEWS = new LinkedHashMap<>();

    private FormRuntime() {
    }

    public static synchronized BaseView view(String pageId) {
        return VIEWS.get(pageId);
    }

    public static synchronized void closed(BaseView view) {
        VIEWS.remove(view.getPageId());
    }

    /** Forgets an open page (and the pages opened from it) without raising events. */
    public static synchronized void release(String pageId, boolean includeChildren) {
        BaseView view = VIEWS.remove(pageId);
        if (view != null && includeChildren) {
            for (BaseView child : view.getShownForms()) {
                release(child.getPageId(), true);
            }
        }
    }

    /** Opens a form (or a list for a ListShowParameter) as a child of parent (null: a top form). */
    public static BaseView open(FormShowParameter parameter, BaseView parent) {
        boolean list = parameter instanceof ListShowParameter;
        String formId = list ? ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId();
        JSONObject meta = Meta.def(formId);
        if (meta == null) {
            throw new IllegalArgumentException("No metadata for form " + formId);
        }
        String kind = meta.getString("type");
        BaseView view = list ? new ListView() : "bill".equals(kind) || "basedata".equals(kind) ? new BillView()
                : "report".equals(kind) ? new kd.bos.mvc.report.ReportView() : new BaseView();
        String pageId = parameter.getPageId();
        if (pageId == null || pageId.isEmpty() || view(pageId) != null) {
            pageId = UUID.randomUUID().toString().replace("-", "");
        }
        view.init(pageId, parameter, meta, parent);
        JSONArray names = new JSONArray();
        if (meta.getJSONArray(list ? "listplugins" : "plugins") != null) {
            names.addAll(meta.getJSONArray(list ? "listplugins" : "plugins"));
        }
        JSONObject layout = list && !formId.equals(parameter.getFormId()) ? Meta.def(parameter.getFormId()) : null;
        if (layout != null && layout.getJSONArray("plugins") != null) {
            names.addAll(layout.getJSONArray("plugins"));
        }
        for (Object name : names) {
            view.getPlugins().add(newPlugin(name.toString(), view));
        }
        for (String name : parameter.getCustPlugins()) {
            view.getPlugins().add(newPlugin(name, view));
        }
        synchronized (FormRuntime.class) {
            VIEWS.put(view.getPageId(), view);
        }
        kd.bos.form.events.LoadCustomControlMetasArgs metas = new kd.bos.form.events.LoadCustomControlMetasArgs(parameter);
        for (IFormPlugin p : view.getPlugins()) {
            p.loadCustomControlMetas(metas);
        }
        MainEntityType type = entityType(formId, meta);
        AbstractFormDataModel model = view instanceof BillView ? new BillModel(type) : new AbstractFormDataModel(type);
        view.setModel(model);
        model.setForm(view);
        for (IFormPlugin p : view.getPlugins()) {
            p.initialize();
        }
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter);
        for (IFormPlugin p : view.getPlugins()) {
            p.preOpenForm(pre);
        }
        if (pre.isCancel()) {
            closed(view);
            if (parent == null) {
                throw new kd.bos.exception.KDBizException(pre.getCancelMessage() == null ? "Opening " + formId + " was cancelled" : pre.getCancelMessage());
            }
            parent.showErrorNotification(pre.getCancelMessage());
            return null;
        }
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(type);
        for (IFormPlugin p : view.getPlugins()) {
            p.getEntityType(typeArgs);
        }
        if (typeArgs.getNewEntityType() != null) {
            model.setDataEntityType(typeArgs.getNewEntityType());
        }
        view.getPlugins().forEach(model::addDataModelChangeListener);
        if (view instanceof ListView) {
            model.setDataEntity(new kd.bos.dataentity.entity.DynamicObject(model.getDataEntityType()));
            registerListeners(view);
            ((ListView) view).initFilterContainer();
        } else {
            Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
            if (pk != null && !"0".equals(pk.toString()) && !pk.toString().isEmpty()) {
                model.load(pk);
            } else {
                model.createNewData();
            }
            registerListeners(view);
        }
        for (IFormPlugin p : view.getPlugins()) {
            p.beforeBindData(new EventObject(view));
        }
        for (IFormPlugin p : view.getPlugins()) {
            p.afterBindData(new EventObject(view));
        }
        if (view instanceof kd.bos.mvc.report.ReportView) {
            ((kd.bos.mvc.report.ReportView) view).initReport();
        }
        return view;
    }

    private static void registerListeners(BaseView view) {
        for (IFormPlugin p : view.getPlugins()) {
            p.registerListener(new EventObject(view));
        }
    }

    private static MainEntityType entityType(String formId, JSONObject meta) {
        if (meta.containsKey("fields") || meta.containsKey("entries") || meta.containsKey("entity")) {
            return Meta.type(formId);
        }
        MainEntityType type = new MainEntityType(formId);
        kd.bos.entity.property.PKFieldProp pk = new kd.bos.entity.property.PKFieldProp();
        pk.setName("id");
        pk.setAlias("fid");
        type.addProperty(pk);
        type.setPrimaryKey(pk);
        return type;
    }

    private static IFormPlugin newPlugin(String className, BaseView view) {
        try {
            IFormPlugin p = (IFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
            p.setView(view);
            return p;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create plug-in " + className, e);
        }
    }
}
