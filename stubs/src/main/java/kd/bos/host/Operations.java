/*
 * Stand-in host: operations. An operation key of a form or entity has a type from the metadata's "operations"
 * (key -> "type" or {"type": ..., "entry": ...}); a key without metadata is its own type when it names one.
 * execute(...) is the operation itself on data objects: save writes them; submit, audit, unaudit, unsubmit set the
 * status ("billstatus", else "status": A saved, B submitted, C audited) and write; enable/disable set "enable"
 * (1/0) and write; delete deletes; donothing does nothing. Form-only operations (entry rows, close, refresh, new,
 * modify) act on the open view.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Audit;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.SubmitAndNew;
import kd.bos.entity.operate.UnAudit;
import kd.bos.entity.operate.UnSubmit;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.Modify;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class Operations {

    private static final List<String> TYPES = java.util.Arrays.asList("save", "submit", "submitandnew", "audit", "unaudit",
            "unsubmit", "delete", "enable", "disable", "donothing", "new", "modify", "close", "refresh", "newentry",
            "insertentry", "deleteentry", "moveentryup", "moveentrydown", "view");

    private Operations() {
    }

    /** The type of an operation key in a form's or entity's metadata. */
    public static String typeOf(JSONObject meta, String opKey) {
        JSONObject ops = meta == null ? null : meta.getJSONObject("operations");
        Object def = ops == null ? null : ops.get(opKey);
        if (def instanceof JSONObject) {
            return ((JSONObject) def).getString("type");
        }
        if (def != null) {
            return def.toString();
        }
        return TYPES.contains(opKey) ? opKey : "donothing";
    }

    private static JSONObject opDef(JSONObject meta, String opKey) {
        JSONObject ops = meta == null ? null : meta.getJSONObject("operations");
        Object def = ops == null ? null : ops.get(opKey);
        return def instanceof JSONObject ? (JSONObject) def : new JSONObject();
    }

    public static FormOperate newOperate(String type) {
        switch (type) {
            case "save": return new Save();
            case "submit": return new Submit();
            case "submitandnew": return new SubmitAndNew();
            case "audit": return new Audit();
            case "unaudit": return new UnAudit();
            case "unsubmit": return new UnSubmit();
            case "delete": return new Delete();
            case "enable": case "disable": return new StatusConvert();
            case "modify": return new Modify();
            default: return new FormOperate();
        }
    }

    /** An operation run from an open form or list on its data (the list's selected rows, the form's object). */
    public static OperationResult executeOnForm(BaseView view, String opKey, String type, OperateOption option) {
        IDataModel model = view.getModel();
        OperationResult result = new OperationResult();
        result.setOperateKey(opKey);
        String entry = opDef(view.getFormMeta(), opKey).getString("entry");
        switch (type) {
            case "newentry": model.createNewEntryRow(entry(view, entry)); return result;
            case "insertentry": model.insertEntryRow(entry(view, entry), model.getEntryCurrentRowIndex(entry(view, entry)) + 1); return result;
            case "deleteentry": {
                String key = entry(view, entry);
                EntryGrid grid = view.getControl(key);
                int[] rows = grid.getSelectRows();
                model.deleteEntryRows(key, rows.length > 0 ? rows : new int[]{model.getEntryCurrentRowIndex(key)});
                return result;
            }
            case "moveentryup": case "moveentrydown": {
                String key = entry(view, entry);
                int row = model.getEntryCurrentRowIndex(key);
                int to = "moveentryup".equals(type) ? row - 1 : row + 1;
                java.util.List<DynamicObject> rows = model.getEntryEntity(key);
                if (row >= 0 && to >= 0 && to < rows.size()) {
                    java.util.Collections.swap(rows, row, to);
                    for (int i = 0; i < rows.size(); i++) {
                        if (rows.get(i).containsProperty("seq")) {
                            rows.get(i).set("seq", i + 1);
                        }
                    }
                    model.setEntryCurrentRowIndex(key, to);
                }
                return result;
            }
            case "close": view.close(); return result;
            case "refresh":
                if (view instanceof ListView) {
                    ((ListView) view).refresh();
                } else if (model.getDataEntity().getDataEntityState().getFromDatabase()) {
                    model.load(model.getDataEntity().getPkValue());
                }
                return result;
            case "new": model.createNewData(); return result;
            case "modify":
                if (view instanceof BillView) {
                    ((BillView) view).setBillStatus(BillOperationStatus.EDIT);
                }
                return result;
            default:
        }
        String entity = view.getEntityId();
        DynamicObject[] objects;
        if (view instanceof ListView) {
            Object[] pks = ((ListView) view).getSelectedRows().getPrimaryKeyValues();
            objects = BusinessDataServiceHelper.load(pks, Meta.type(entity));
        } else {
            objects = new DynamicObject[]{model.getDataEntity(true)};
        }
        result = execute(opKey, entity, objects, option);
        if (!(view instanceof ListView) && result.isSuccess()) {
            if ("delete".equals(type)) {
                model.createNewData();
            } else if (!"donothing".equals(type)) {
                model.setDataChanged(false);
                if (view instanceof BillView) {
                    ((BillView) view).setBillStatus("audit".equals(type) ? BillOperationStatus.AUDIT
                            : "submit".equals(type) ? BillOperationStatus.SUBMIT : BillOperationStatus.EDIT);
                }
            }
        } else if (view instanceof ListView) {
            ((ListView) view).refresh();
        }
        return result;
    }

    private static String entry(BaseView view, String entry) {
        if (entry != null) {
            return entry;
        }
        for (EntityType t : view.getModel().getDataEntityType().getAllEntities().values()) {
            if (t != view.getModel().getDataEntityType()) {
                return t.getName();
            }
        }
        throw new IllegalStateException("Form " + view.getFormId() + " has no entry");
    }

    /** The operation itself on data objects of an entity (see the class comment). */
    public static OperationResult execute(String opKey, String entity, DynamicObject[] objects, OperateOption option) {
        String type = typeOf(Meta.def(entity), opKey);
        OperationResult result = new OperationResult();
        result.setOperateKey(opKey);
        MainEntityType et = Meta.type(entity);
        switch (type) {
            case "save": break;
            case "submit": case "submitandnew": status(et, objects, "B"); break;
            case "audit": status(et, objects, "C"); break;
            case "unaudit": case "unsubmit": status(et, objects, "A"); break;
            case "enable": case "disable": {
                for (DynamicObject o : objects) {
                    if (o.containsProperty("enable")) {
                        o.set("enable", "enable".equals(type) ? "1" : "0");
                    }
                }
                break;
            }
            case "delete": {
                List<Object> pks = new ArrayList<>();
                for (DynamicObject o : objects) {
                    pks.add(o.getPkValue());
                }
                DeleteServiceHelper.delete(et, pks.toArray());
                result.getSuccessPkIds().addAll(pks);
                return result;
            }
            default:
                for (DynamicObject o : objects) {
                    result.getSuccessPkIds().add(o.getPkValue());
                }
                return result;
        }
        for (DynamicObject o : objects) {
            stamp(o);
        }
        try {
            SaveServiceHelper.save(objects);
        } catch (RuntimeException e) {
            OperateErrorInfo err = new OperateErrorInfo(opKey, "Error", null);
            err.setMessage(e.getMessage());
            result.addErrorInfo(err);
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            return result;
        }
        for (DynamicObject o : objects) {
            result.getSuccessPkIds().add(o.getPkValue());
            if (o.containsProperty("billno")) {
                result.getBillNos().put(o.getPkValue(), o.getString("billno"));
            }
        }
        return result;
    }

    private static void status(MainEntityType type, DynamicObject[] objects, String status) {
        String field = type.getProperty("billstatus") != null ? "billstatus" : type.getProperty("status") != null ? "status" : null;
        for (DynamicObject o : objects) {
            if (field != null) {
                o.set(field, status);
            }
            if ("C".equals(status) && o.containsProperty("auditor")) {
                o.set("auditor", RequestContext.get().getCurrUserId());
                if (o.containsProperty("auditdate")) {
                    o.set("auditdate", new Date());
                }
            }
        }
    }

    /** Creator/modifier and their times, when the entity has those fields. */
    private static void stamp(DynamicObject o) {
        long user = RequestContext.get().getCurrUserId();
        Date now = new Date();
        boolean isNew = !o.getDataEntityState().getFromDatabase();
        if (isNew && o.containsProperty("creator") && o.getRefId("creator") == null) {
            o.set("creator", user);
        }
        if (isNew && o.containsProperty("createtime") && o.get("createtime") == null) {
            o.set("createtime", now);
        }
        if (o.containsProperty("modifier")) {
            o.set("modifier", user);
        }
        if (o.containsProperty("modifytime")) {
            o.set("modifytime", now);
        }
    }
}
