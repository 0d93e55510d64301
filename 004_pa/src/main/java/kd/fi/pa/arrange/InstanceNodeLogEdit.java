/*
 * Drives the detail page of one task-flow instance node from the custom parameters it was opened
 * with. When data is bound, the node type decides which report and task-management panels are
 * shown. Selecting the basic-info tab embeds the node info form. Clicking the task-management or
 * check-report controls opens a list in a new main tab, filtered by the request id or batch number
 * held in the page model.
 */
package kd.fi.pa.arrange;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.pa.enums.TaskNodeTypeEnum;

/**
 *@description 任务流实例详情监听页面
 **/
public class InstanceNodeLogEdit extends AbstractBillPlugIn implements TabSelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = (Tab)this.getView().getControl("tabap");
        tab.addTabSelectListener(this);

        // Each panel is registered together with its inner control ("taskinfo" with
        // "taskmanagementap", "checkreport" with "checkreportap"), so click() treats either key of
        // a pair the same way.
        this.addClickListeners("taskinfo","checkreport","taskmanagementap","checkreportap");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Visibility is set after binding, because it depends only on the custom parameters and
        // not on user actions.
        this.setVisible();
    }


    @Override
    public void tabSelected(TabSelectEvent evt) {
        IFormView view = this.getView();
        String subTabKey = evt.getTabKey();
        /**
         * 传递入参过去
         */
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();

        // Only the basic-info tab loads content. Each time it is selected, the node info form is
        // shown again with the node and instance ids forwarded from this page's own parameters.
        if("basicinfo".equals(subTabKey)){
            Map<String,Object> params = new HashMap<>(2);
            params.put("nodeId",customParams.get("nodeId"));
            params.put("instanceId",customParams.get("instanceId"));
            this.showPage(view, params);
        }

    }


    /**
     * Embeds pa_tasknodeinfo inside the basicinfoap container instead of opening a new window, and
     * returns the page id of the shown form.
     */
    private String showPage(IFormView view, Map<String, Object> params) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("pa_tasknodeinfo");
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("basicinfoap");
        formShowParameter.getCustomParams().putAll(params);
        view.showForm(formShowParameter);
        return formShowParameter.getPageId();
    }

    public void setVisible(){
        /**
         * 可见性判断
         */
        IFormView view = this.getView();
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        // A missing taskNodeTypeEnum parameter is looked up as a single space instead of null.
        TaskNodeTypeEnum taskTpeEnum = TaskNodeTypeEnum.getEnumByCode(customParams.get("taskNodeTypeEnum") != null ? customParams.get("taskNodeTypeEnum").toString() :" ");
        switch (taskTpeEnum){
            // Data-fetch nodes show the check report panel and result.
            case DATA_FETCH:
                /**
                 * 数据提取 展示报告和结果
                 */
                view.setVisible(Boolean.TRUE, "checkreportap","checkresult");
                break;
            // Data-check nodes show the same report panel and also hide the task-management panel.
            case DATA_CHECK:
                /**
                 * 数据校验 状态展示校验报告，详细信息
                 */
                view.setVisible(Boolean.TRUE, "checkreportap","checkresult");
                view.setVisible(Boolean.FALSE, "taskmanagementap");
                break;
            // Every other node type hides the report panel and result.
            default:
                view.setVisible(Boolean.FALSE, "checkreportap","checkresult");
        }
    }

    /**
     * 各类按钮监听
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctl = (Control)evt.getSource();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String key = ctl.getKey();
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        // A missing analysis system or model defaults to 0, which is then passed on to the opened
        // lists.
        Long systemId = customParams.get("analysis_system") != null ? (Long) customParams.get("analysis_system"):0L;
        Long anaModelId = customParams.get("analysis_model") != null ? (Long) customParams.get("analysis_model"):0L;
        Object period = customParams.get("period");

        /**
         * 点击关联任务管理打开任务管理列表
         */
        if("taskmanagementap".equals(key) || "taskinfo".equals(key)){
            showTaskManagementList(systemId, anaModelId, model.getValue("requestid"), period);
        }
        /**
         * 点击查看报告 跳转到报告页面
         */
        else if("checkreportap".equals(key) || "checkreport".equals(key)){
            viewReport(model.getValue("batchno"),systemId,anaModelId);
        }
    }

    private void showTaskManagementList(Long anaSystemId, Long anaModelId, Object requestId, Object period) {
        if (requestId == null) {
            return;
        } else if(StringUtils.isEmpty(requestId.toString())){
            return;
        }

        IFormView view = this.getView();
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_list");
        lsp.setBillFormId("faf_taskmanagement");
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        lsp.setParentFormId(view.getFormShowParameter().getFormId());
        lsp.getListFilterParameter().getQFilters().add(new QFilter("requestid", "=", requestId));
        lsp.setCustomParam("analysis_system", anaSystemId);
        lsp.setCustomParam("analysis_model", anaModelId);
        lsp.setCustomParam("period", period);
        view.showForm(lsp);
    }

    /**
     * A null or empty batch number opens nothing. Otherwise it opens the data-check report list
     * filtered to this batch.
     */
    private void viewReport(Object batchNo,Long systemId, Long modelId) {
        if (batchNo == null) {
            return;
        }else if(StringUtils.isEmpty(batchNo.toString())){
            return;
        }
        ListShowParameter lsp = new ListShowParameter();
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        lsp.setFormId("bos_list");
        lsp.setBillFormId("faf_datacheckreport");
        lsp.getListFilterParameter().getQFilters().add(new QFilter("batchno", "=", batchNo));
        DynamicObject system = BusinessDataServiceHelper.loadSingleFromCache(systemId, "pa_anasystemsetting");
        DynamicObject analModel = BusinessDataServiceHelper.loadSingleFromCache(modelId, "pa_analysismodel");

        // The system and model are passed as JSON-serialized combo items (display name plus id as
        // text) under the "system.id" and "model.id" keys. The name comes from the cached
        // pa_anasystemsetting and pa_analysismodel records.
        ComboItem systemItem = new ComboItem(new LocaleString(system.getString("name")), String.valueOf(systemId));
        lsp.setCustomParam("system.id", SerializationUtils.toJsonString(systemItem));
        ComboItem modelItem = new ComboItem(new LocaleString(analModel.getString("name")), String.valueOf(modelId));
        lsp.setCustomParam("model.id", SerializationUtils.toJsonString(modelItem));
        // The check org filter is passed as the literal text "null", not as a Java null.
        lsp.setCustomParam("checkorg.id", "null");


        this.getView().showForm(lsp);

    }



}
