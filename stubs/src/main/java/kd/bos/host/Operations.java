/*
 * Stand-in host: operations. An operation key of a form or entity has a type from the metadata's "operations"
 * (key -> "type" or {"type": ..., "entry": ...}); a key without metadata is its own type when it names one.
 * execute(...) runs an entity's operation with its operation plug-ins and validators (see there); the operation
 * itself on data objects: save writes them; submit, audit, unaudit, unsubmit set the status ("billstatus", else
 * "status": the operation's "status" in the metadata, by default A saved, B submitted, C audited) and write;
 * enable/disable set "enable" (1/0) and write; delete deletes; donothing does nothing. Form-only operations (entry
 * rows, close, refresh, new, modify) act on the open view.
 */
package kd.bos.host;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;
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
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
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
            case "insertentry": {
                String key = entry(view, entry);
                int row = model.getEntryCurrentRowIndex(key);
                int added = model.insertEntryRow(key, row + 1);
                if (row >= 0 && view.getControl(key) instanceof TreeEntryGrid) {
                    // on a tree entry the inserted row is a child of the current row
                    model.getEntryRowEntity(key, added).set("pid", model.getEntryRowEntity(key, row).getPkValue());
                }
                return result;
            }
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
                // the form stands as a new bill
                if (view instanceof BillView) {
                    ((BillView) view).setBillStatus(BillOperationStatus.ADDNEW);
                }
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

    /**
     * An entity's operation on data objects, run the way the platform's operation service does: the operation
     * plug-ins named in the metadata ("plugins" of the operation) get onPreparePropertys and onAddValidators; the
     * validators run one after the other on the objects not yet refused (an object with an error is not operated;
     * a fatal error, or no object left, ends the operation with the errors in the result's validate results); then
     * beforeExecuteOperationTransaction (a plug-in may cancel), and in one database transaction
     * beginOperationTransaction (a plug-in may cancel), the operation itself and endOperationTransaction; last
     * afterExecuteOperationTransaction. Referenced objects are read again as stored, and new objects of a writing
     * operation get their ids, before the plug-ins run.
     * A business exception (KDException) of a plug-in or validator rolls back and ends in the result's message.
     */
    public static OperationResult execute(String opKey, String entity, DynamicObject[] objects, OperateOption option) {
        JSONObject meta = Meta.def(entity);
        String type = typeOf(meta, opKey);
        JSONObject def = opDef(meta, opKey);
        MainEntityType et = Meta.type(entity);
        OperationResult result = new OperationResult();
        result.setOperateKey(opKey);
        try {
            for (DynamicObject o : objects) {
                storedReferences(o);
                if (WRITES.contains(type)) {
                    newIds(o);
                }
            }
            List<AbstractOperationServicePlugIn> plugins = plugins(def, et, opKey, type);
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
            AddValidatorsEventArgs add = new AddValidatorsEventArgs();
            for (AbstractOperationServicePlugIn p : plugins) {
                p.onPreparePropertys(prepare);
            }
            for (AbstractOperationServicePlugIn p : plugins) {
                p.onAddValidators(add);
            }
            DynamicObject[] valid = validate(add.getValidators(), objects, opKey, entity,
                    option == null ? OperateOption.create() : option, result);
            if (valid.length == 0 && objects.length > 0) {
                result.setSuccess(false);
                return result;
            }
            BeforeOperationArgs before = new BeforeOperationArgs(opKey, valid);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.beforeExecuteOperationTransaction(before);
                if (before.isCancel()) {
                    result.setSuccess(false);
                    result.setMessage(before.getCancelMessage());
                    return result;
                }
            }
            if (!inTransaction(plugins, opKey, type, def, et, valid, result)) {
                return result;
            }
            AfterOperationArgs after = new AfterOperationArgs(opKey, valid);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.afterExecuteOperationTransaction(after);
            }
        } catch (KDException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }

    private static final List<String> WRITES = java.util.Arrays.asList("save", "submit", "submitandnew", "audit",
            "unaudit", "unsubmit", "enable", "disable");

    /** The operation's plug-ins, built from their class names, with the entity type and the operation's metadata. */
    private static List<AbstractOperationServicePlugIn> plugins(JSONObject def, MainEntityType et, String opKey,
            String type) {
        Map<String, Object> operateMeta = new HashMap<>(def);
        operateMeta.put("key", opKey);
        operateMeta.put("type", type);
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        JSONArray names = def.getJSONArray("plugins");
        for (int i = 0; names != null && i < names.size(); i++) {
            try {
                AbstractOperationServicePlugIn p = (AbstractOperationServicePlugIn) Class.forName(names.getString(i),
                        true, Thread.currentThread().getContextClassLoader()).getDeclaredConstructor().newInstance();
                p.initialize(et, operateMeta);
                plugins.add(p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot build operation plug-in " + names.getString(i), e);
            }
        }
        return plugins;
    }

    /** Runs the validators; returns the objects no validator refused (none after a fatal error). */
    private static DynamicObject[] validate(List<AbstractValidator> validators, DynamicObject[] objects, String opKey,
            String entity, OperateOption option, OperationResult result) {
        List<ExtendedDataEntity> left = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            left.add(new ExtendedDataEntity(objects[i], i));
        }
        for (AbstractValidator v : validators) {
            if (left.isEmpty()) {
                break;
            }
            v.setDataEntities(left.toArray(new ExtendedDataEntity[0]));
            v.setOperateKey(opKey);
            v.setOption(option);
            if (v.getEntityKey() == null) {
                v.setEntityKey(entity);
            }
            v.validate();
            result.getValidateResult().addValidateError(v.getValidateResult());
            if (v.isFatal()) {
                left.clear();
            }
            Set<Integer> refused = new HashSet<>();
            v.getValidateResult().getAllErrorInfo().forEach(info -> refused.add(info.getDataEntityIndex()));
            left.removeIf(x -> refused.contains(x.getDataEntityIndex()));
        }
        DynamicObject[] valid = new DynamicObject[left.size()];
        for (int i = 0; i < valid.length; i++) {
            valid[i] = left.get(i).getDataEntity();
        }
        return valid;
    }

    /**
     * beginOperationTransaction, the operation itself and endOperationTransaction in one database transaction (joined
     * when one is already open); false when a plug-in cancelled or the operation failed, after rolling back.
     */
    private static boolean inTransaction(List<AbstractOperationServicePlugIn> plugins, String opKey, String type,
            JSONObject def, MainEntityType et, DynamicObject[] objects, OperationResult result) {
        Connection c = Database.connection();
        boolean own;
        try {
            own = c.getAutoCommit();
            c.setAutoCommit(false);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        boolean done = false;
        try {
            // the new status is on the objects before the transaction's plug-ins (they may write it back elsewhere)
            String status = statusOf(type, def);
            if (status != null) {
                status(et, objects, status);
            }
            DynamicObject[] stored = WRITES.contains(type) ? storedCopies(et, objects) : null;
            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(opKey, objects);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.beginOperationTransaction(begin);
                if (begin.isCancelOperation()) {
                    result.setSuccess(false);
                    return false;
                }
            }
            if (stored != null) {
                keepWritten(et, objects, stored);
            }
            operate(opKey, type, et, objects, result);
            if (!result.isSuccess()) {
                return false;
            }
            EndOperationTransactionArgs end = new EndOperationTransactionArgs(opKey, objects);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.endOperationTransaction(end);
            }
            done = true;
            return true;
        } finally {
            try {
                if (own) {
                    if (done) {
                        c.commit();
                    } else {
                        c.rollback();
                    }
                    c.setAutoCommit(true);
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Referenced objects read from the database are read again, so the operation sees them as now stored. */
    private static void storedReferences(DynamicObject o) {
        for (IDataEntityProperty p : o.getDynamicObjectType().getProperties()) {
            if (p instanceof BasedataProp && o.get(p.getName()) instanceof DynamicObject
                    && ((DynamicObject) o.get(p.getName())).getDataEntityState().getFromDatabase()) {
                o.set(p.getName(), o.getRefId(p.getName()));
            } else if (p instanceof EntryProp) {
                o.getDynamicObjectCollection(p.getName()).forEach(Operations::storedReferences);
            }
        }
    }

    /** Each object as it is stored now (null where it is not stored yet). */
    private static DynamicObject[] storedCopies(MainEntityType et, DynamicObject[] objects) {
        DynamicObject[] copies = new DynamicObject[objects.length];
        for (int i = 0; i < objects.length; i++) {
            DynamicObject[] found = Orm.load(et, new Object[]{objects[i].getPkValue()});
            copies[i] = found.length == 0 ? null : found[0];
        }
        return copies;
    }

    /**
     * The platform's save writes only the fields an object changed: a head field that a plug-in wrote to the database
     * itself (through another copy) in the transaction, and that the operation's own object left as it was stored, is
     * taken onto the object, so that the operation's save keeps it.
     */
    private static void keepWritten(MainEntityType et, DynamicObject[] objects, DynamicObject[] stored) {
        DynamicObject[] now = storedCopies(et, objects);
        for (int i = 0; i < objects.length; i++) {
            if (stored[i] == null || now[i] == null) {
                continue;
            }
            for (IDataEntityProperty p : et.getProperties()) {
                if (!(p instanceof EntryProp) && Tables.stored(p) && value(objects[i], p).equals(value(stored[i], p))
                        && !value(now[i], p).equals(value(stored[i], p))) {
                    objects[i].set(p.getName(), now[i].get(p.getName()));
                }
            }
        }
    }

    /** A field's value to compare: the referenced ids of a reference or multi-reference field, else the value's text. */
    private static Object value(DynamicObject o, IDataEntityProperty p) {
        if (p instanceof MulBasedataProp) {
            List<String> ids = new ArrayList<>();
            for (DynamicObject item : o.getDynamicObjectCollection(p.getName())) {
                ids.add(String.valueOf(item.getRefId("fbasedataid")));
            }
            return ids;
        }
        return String.valueOf(p instanceof BasedataProp ? o.getRefId(p.getName()) : o.get(p.getName()));
    }

    /** New objects and entry rows get their ids, so that plug-ins can refer to them before the data is written. */
    private static void newIds(DynamicObject o) {
        Object pk = o.getPkValue();
        if (pk == null || pk instanceof Number && ((Number) pk).longValue() == 0L) {
            o.set(o.getDynamicObjectType().getPrimaryKey().getName(), Ids.next());
        }
        for (IDataEntityProperty p : o.getDynamicObjectType().getProperties()) {
            if (p instanceof EntryProp) {
                for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) {
                    newIds(row);
                }
            }
        }
    }

    /** The operation itself on data objects of an entity (see the class comment); fills the result. */
    private static void operate(String opKey, String type, MainEntityType et, DynamicObject[] objects,
            OperationResult result) {
        switch (type) {
            case "save": case "submit": case "submitandnew": case "audit": case "unaudit": case "unsubmit": break; // status set before the transaction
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
                return;
            }
            default:
                for (DynamicObject o : objects) {
                    result.getSuccessPkIds().add(o.getPkValue());
                }
                return;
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
            return;
        }
        for (DynamicObject o : objects) {
            result.getSuccessPkIds().add(o.getPkValue());
            if (o.containsProperty("billno")) {
                result.getBillNos().put(o.getPkValue(), o.getString("billno"));
            }
        }
    }

    /** The status a submit, audit, unaudit or unsubmit sets (the operation's "status" in the metadata, else B, C, A); else null. */
    private static String statusOf(String type, JSONObject def) {
        switch (type) {
            case "submit": case "submitandnew": return def.getOrDefault("status", "B").toString();
            case "audit": return def.getOrDefault("status", "C").toString();
            case "unaudit": case "unsubmit": return def.getOrDefault("status", "A").toString();
            default: return null;
        }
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
