/*
 * Fills the operation-log grid of a task-flow instance when the form is bound. It reads the
 * instance id from the "instanceId" custom parameter, loads the matching pa_operationlog records
 * sorted by operatetime, and appends one entry row per record.
 */
package kd.fi.pa.arrange;

import java.util.Collection;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 *@description 任务流操作日志
 **/
public class OperateLogFormPlugin extends AbstractFormPlugin {
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long instanceId = (Long) formShowParameter.getCustomParam("instanceId");
        Map<Object, DynamicObject> opLogMap = BusinessDataServiceHelper.loadFromCache("pa_operationlog", "operation, operatetime, operator, remark",
                new QFilter[]{new QFilter("instance", "=", instanceId)}, "operatetime");
        // With no log records, the grid is left as it is.
        if(opLogMap.isEmpty()){
            return;
        }
        Collection<DynamicObject> values = opLogMap.values();
        IDataModel model = this.getModel();
        // Rows are created and filled between beginInit and endInit, then the entry is refreshed
        // once with updateView.
        model.beginInit();
        int entryRowCount = model.getEntryRowCount("entryentity");
        // New rows are appended after any existing rows, so the index starts at the current row
        // count. For example, with 2 existing rows and 3 logs, rows 2, 3 and 4 are filled.
        int i = entryRowCount;
        model.batchCreateNewEntryRow("entryentity", values.size());
        for(DynamicObject value : values){
            model.setValue("operation",value.getString("operation"),i);
            model.setValue("operatetime",value.get("operatetime"),i);
            model.setValue("operator",value.get("operator"),i);
            model.setValue("remark",value.getString("remark"),i);
            i++;
        }
        model.endInit();
        this.getView().updateView("entryentity");

    }
}
