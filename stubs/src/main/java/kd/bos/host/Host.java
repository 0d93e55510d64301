/*
 * Stand-in host: the start. Boots the in-memory database and the metadata loader, sets the request context
 * (current user and org) and plays the user's part: load a JSON data file, query an entity, call a service, and
 * the actions on forms (each one through kd.bos.host.Forms, which records what the user then sees on the views).
 * It adds nothing the plug-ins don't already do. Data file format:
 * {"metadata": {"<entity>": {...definition as in metadata/*.json...}},
 *  "data": {"<entity>": [{"id": 1, "field": value, "ref": <id>, "entry": [{...}], "mulref": [<id>, ...]}]},
 *  "params": {"<app number>": {"<key>": value}}} (application parameters, see SystemParamServiceHelper)
 */
package kd.bos.host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public final class Host {

    private Host() {
    }

    /** Boots the database and sets the current user and org. */
    public static void start(long userId, long orgId) {
        Database.connection();
        RequestContext ctx = new RequestContext();
        ctx.setCurrUserId(userId);
        ctx.setOrgId(orgId);
        RequestContext.setGlobal(ctx);
    }

    /** Loads a JSON data file (see the class comment) into the database. */
    public static void loadFile(String path) throws IOException {
        load(new String(Files.readAllBytes(Path.of(path)), StandardCharsets.UTF_8));
    }

    /** Loads JSON data text (see the class comment) into the database. */
    public static void load(String json) {
        JSONObject root = JSON.parseObject(json);
        JSONObject metadata = root.getJSONObject("metadata");
        if (metadata != null) {
            for (String entity : metadata.keySet()) {
                Meta.register(entity, metadata.getJSONObject(entity));
            }
        }
        JSONObject data = root.getJSONObject("data");
        if (data != null) {
            for (String entity : data.keySet()) {
                JSONArray rows = data.getJSONArray(entity);
                DynamicObject[] objects = new DynamicObject[rows.size()];
                for (int i = 0; i < rows.size(); i++) {
                    objects[i] = new DynamicObject(Meta.type(entity));
                    fill(objects[i], rows.getJSONObject(i));
                }
                SaveServiceHelper.save(objects);
            }
        }
        JSONObject params = root.getJSONObject("params");
        if (params != null) {
            for (String app : params.keySet()) {
                JSONObject values = params.getJSONObject(app);
                for (String key : values.keySet()) {
                    SystemParamServiceHelper.setParameter(app, key, values.get(key));
                }
            }
        }
    }

    private static void fill(DynamicObject obj, JSONObject row) {
        for (String key : row.keySet()) {
            IDataEntityProperty p = obj.getDynamicObjectType().getProperty(key);
            Object v = row.get(key);
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                for (Object r : (JSONArray) v) {
                    fill(rows.addNew(), (JSONObject) r);
                }
            } else if (p instanceof MulBasedataProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                for (Object id : (JSONArray) v) {
                    rows.addNew().set("fbasedataid", id);
                }
            } else {
                obj.set(key, convert(p, v));
            }
        }
    }

    private static Object convert(IDataEntityProperty p, Object v) {
        if (v == null) {
            return null;
        }
        if (p instanceof DateTimeProp && v instanceof String) {
            return AlgoSupport.toDate(v);
        }
        if (p instanceof IntegerProp) {
            return AlgoSupport.toInteger(v);
        }
        if (p instanceof DecimalProp) {
            return AlgoSupport.toBigDecimal(v);
        }
        if (p instanceof LongProp) {
            return AlgoSupport.toLong(v);
        }
        if (p instanceof BooleanProp) {
            return AlgoSupport.toBoolean(v);
        }
        return v;
    }

    /** Flat rows of an entity, as QueryServiceHelper gives them. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter... filters) {
        return QueryServiceHelper.query(entity, selectFields, filters);
    }

    /** Runs a schedule task (an AbstractTask class) with its parameters in the current request context. */
    public static void runTask(String taskClass, java.util.Map<String, Object> params) throws ReflectiveOperationException {
        Class<?> c = Class.forName(taskClass, true, Thread.currentThread().getContextClassLoader());
        ((kd.bos.schedule.executor.AbstractTask) c.getDeclaredConstructor().newInstance()).execute(RequestContext.get(), params);
    }

    /** Calls a business service the way the platform does. */
    public static Object call(String cloud, String app, String service, String method, Object... args) {
        return DispatchServiceHelper.invokeBizService(cloud, app, service, method, args);
    }

    /** Opens a form new. */
    public static BaseView openForm(String formId) {
        return Forms.openForm(formId);
    }

    /** Opens a bill or basedata form on the object with this primary key. */
    public static BaseView openForm(String formId, Object pk) {
        return Forms.openForm(formId, pk);
    }

    public static void setValue(BaseView view, String key, Object value) {
        Forms.setValue(view, key, value);
    }

    public static void click(BaseView view, String key) {
        Forms.click(view, key);
    }

    public static OperationResult itemClick(BaseView view, String toolbarKey, String itemKey, String opKey) {
        return Forms.itemClick(view, toolbarKey, itemKey, opKey);
    }

    public static OperationResult invokeOperation(BaseView view, String opKey) {
        return Forms.invokeOperation(view, opKey);
    }

    public static void answerConfirm(BaseView view, MessageBoxResult result) {
        Forms.answerConfirm(view, result);
    }

    public static void close(BaseView view) {
        Forms.close(view);
    }

    public static void selectListRows(ListView list, Object... pks) {
        Forms.selectListRows(list, pks);
    }
}
