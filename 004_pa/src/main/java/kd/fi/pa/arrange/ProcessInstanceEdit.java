/*
 * Form plugin for a task-flow instance. When data is bound, it shows the flow definition decoded
 * from the stored processinfo_tag. It gates the terminate and pending operations on the instance's
 * stored execute state, and asks for confirmation before running them. After a successful
 * operation, or a reload event from the flow control, it refreshes the runtime fields from the
 * cached instance record. It also opens the operation-log dialog.
 */
package kd.fi.pa.arrange;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.pa.arrange.enums.ExecuteStateEnum;
import kd.fi.pa.arrangement.model.ProcessModel;
import kd.fi.pa.arrangement.param.backend.EventParam;
import kd.fi.pa.util.arrangement.ProcessInstance;
import kd.fi.pa.util.arrangement.event.EventAction;
import kd.fi.pa.util.arrangement.event.ReloadEventAction;
import kd.fi.pa.util.arrangement.helper.ViewNodeActionEventHelper;

/**
 * @Description 任务流实例-表单插件
 */
public class ProcessInstanceEdit extends AbstractBillPlugIn {


    private static final Log logger = LogFactory.getLog(ProcessInstanceEdit.class);

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        try{
            // The node info panel starts hidden.
            this.getView().setVisible(Boolean.FALSE,"nodeinfoap");
            IDataModel model = this.getModel();
            DynamicObject instanceDy = this.getModel().getDataEntity();
            // processinfo_tag holds a Base64-serialized ProcessModel. Its values are copied into
            // the header fields.
            ProcessModel processModel =(ProcessModel) SerializationUtils.deSerializeFromBase64(instanceDy.getString("processinfo_tag"));
            model.setValue("number",processModel.getProcessNumber());
            model.setValue("name",processModel.getProcessName());
            model.setValue("anasystem",processModel.getAnaSystemId());
            model.setValue("periodtype",processModel.getPeriodTypeId());
            // Null manager or noticed-user id lists become empty arrays, so the multi-value fields
            // are cleared rather than given null.
            model.setValue("processmanager",processModel.getProcessManagerIds() == null ? new Object[]{} :processModel.getProcessManagerIds().toArray());
            model.setValue("noticeuser",processModel.getNoticedUserIds() == null ? new Object[]{} :processModel.getNoticedUserIds().toArray());
            model.setValue("description",processModel.getDescription());
            // The copied values are display data only, so the form is marked unchanged and does
            // not count as modified.
            model.setDataChanged(false);

        }catch (Exception ex){
            // Any failure, including a missing or undecodable tag, is rethrown as a business
            // exception carrying only the original message.
            throw new KDBizException(ex.getMessage());
        }


    }

    /**
     * 注册事件
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("operationlog");
    }

    /**
     * 操作事件
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 获取当前单据
        IDataModel model = this.getModel();
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Terminate is allowed only when the stored state is executing, pending, un-executing or
        // stopping. Any other state cancels the operation with a tip. If no record is found, the
        // method returns without cancelling.
        if ("terminate".equals(operateKey)) {
            Object id = model.getValue("id");
            DynamicObject instanceDyn = BusinessDataServiceHelper.loadSingleFromCache(id, "pa_processinstance");
            if (instanceDyn == null) {
                return;
            }
            String executeState = instanceDyn.getString("executestate");
            if (!(ExecuteStateEnum.EXECUTING.getCode().equals(executeState)  || ExecuteStateEnum.PENDING.getCode().equals(executeState)
                    || ExecuteStateEnum.UN_EXECUTING.getCode().equals(executeState) || ExecuteStateEnum.STOPPING.getCode().equals(executeState))) {
                getView().showTipNotification(ResManager.loadKDString("所选的任务流实例不是“执行中/待执行/暂挂/终止中”的实例，请重新选择。", "ProcessInstanceEdit_1", "fi-pa-formplugin"));
                args.setCancel(true);
                return;
            }
            // A run whose sourceName parameter is not MessageCallBackType is cancelled after
            // showing an OK/Cancel confirmation. The callback listener of that confirmation holds
            // this same operation. Only a run marked MessageCallBackType gets past this check.
            if(!"MessageCallBackType".equals(formOperate.getParameter().get("sourceName"))){
                formOperate.getOption().removeVariable("ishasright");
                this.getView().showConfirm(ResManager.loadKDString("系统将等待所选的任务流实例执行完当前节点后，终止任务流的执行，请确认是否继续。", "ProcessInstanceEdit_3", "fi-pa-formplugin"),
                        MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("contentChange", formOperate));
                args.setCancel(true);
                return;
            }

        } else if("pending".equals(operateKey)){
            Object id = model.getValue("id");
            DynamicObject instanceDyn = BusinessDataServiceHelper.loadSingleFromCache(id, "pa_processinstance");
            if (instanceDyn == null) {
                return;
            }
            String executeState = instanceDyn.getString("executestate");
            if (!(ExecuteStateEnum.EXECUTING.getCode().equals(executeState)
                    || ExecuteStateEnum.UN_EXECUTING.getCode().equals(executeState))) {
                getView().showTipNotification(ResManager.loadKDString("所选的任务流实例中存在不是执行中/待执行的实例，请重新选择。", "ProcessInstanceEdit_6", "fi-pa-formplugin"));
                args.setCancel(true);
                return;
            }
            if(!"MessageCallBackType".equals(formOperate.getParameter().get("sourceName"))){
                formOperate.getOption().removeVariable("ishasright");
                this.getView().showConfirm(ResManager.loadKDString("任务流实例将变为暂挂状态，在执行完当前节点后，不再继续后续节点，请确认是否继续。", "ProcessInstanceEdit_5", "fi-pa-formplugin"),
                        MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("contentChange", formOperate));
                args.setCancel(true);
                return;
            }

        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        IFormView view = this.getView();
        OperationResult operationResult = args.getOperationResult();
        // 操作结果成功
        if (null != operationResult && operationResult.isSuccess()) {
            // After any successful operation, the runtime fields are reloaded before a message is
            // shown. cancel_pending has no state check in beforeDoOperation and only gets its
            // success message here.
            this.reloadChangeData();
            if ("terminate".equals(operateKey)) {
                view.showSuccessNotification(ResManager.loadKDString("已开始终止任务流实例。", "ProcessInstanceEdit_2", "fi-pa-formplugin"));
            } else if("pending".equals(operateKey) && operationResult.isSuccess()){
                view.showSuccessNotification(ResManager.loadKDString("暂挂成功。", "ProcessInstanceEdit_4", "fi-pa-formplugin"));
            } else if("cancel_pending".equals(operateKey)){
                view.showSuccessNotification(ResManager.loadKDString("取消暂挂成功。", "ProcessInstanceEdit_7", "fi-pa-formplugin"));
            }
        }
    }

    /**
     * 处理任务流控件事件，非暂挂状态下刷新节点页面或实例数据
     * @param e
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        try{
            IFormView view = this.getView();
            IDataModel model = this.getModel();
            // The flow control is bound to the customcontrolap container. The event arguments are
            // turned into an ordered map of actions with their parameters.
            ProcessInstance processInstance = ProcessInstance.build(this.getView(),"customcontrolap");
            Map<EventAction<EventParam>, EventParam> eventActionEventParamMap = ViewNodeActionEventHelper.buildOrderlyEventActions(e.getEventArgs());
            for (EventAction<EventParam> action : eventActionEventParamMap.keySet()) {
                if (action instanceof ReloadEventAction) {
                    // Reload actions are skipped while the form's own executestate is pending, so
                    // a suspended instance's view is not refreshed.
                    if(ExecuteStateEnum.PENDING.getCode().equals(model.getValue("executestate"))){
                        continue;
                    }

                    // When the page cache holds a child page id, only that embedded node page is
                    // refreshed and pushed to the client. Otherwise the instance's runtime fields
                    // are reloaded.
                    if(StringUtils.isNotEmpty(view.getPageCache().get("pageId"))){
                        IFormView childView = view.getView(view.getPageCache().get("pageId"));
                        if(childView != null){
                            childView.invokeOperation("refresh");
                            view.sendFormAction(childView);
                            view.updateView("nodeinfoap");
                        }
                    }else{
                        this.reloadChangeData();
                    }
                }
            }
            // After the reload handling, the whole event payload is handed to the flow control for
            // its own processing.
            processInstance.executeActionEvent(e.getEventArgs());
        }catch (Exception exception){
            throw new KDBizException(exception.getMessage());
        }

    }

    /**
     * Copies the fields that change while the instance runs from the cached pa_processinstance
     * record. It then clears the modified flag and refreshes the process info panel.
     */
    public void reloadChangeData(){
        IDataModel model = this.getModel();
        DynamicObject instance = BusinessDataServiceHelper.loadSingleFromCache(model.getValue("id"), "pa_processinstance");
        model.setValue("endtime", instance.get("endtime"));
        model.setValue("costtime", instance.get("costtime"));
        model.setValue("progress", instance.get("progress"));
        model.setValue("executestate", instance.get("executestate"));
        model.setValue("log_tag", instance.get("log_tag"));
        model.setDataChanged(false);
        this.getView().updateView("processinfoap");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctl = (Control) evt.getSource();
        String key = ctl.getKey();
        if("operationlog".equals(key)){
            showOpLog();
        }
    }

    /**
     * 显示操作日志
     */
    public void showOpLog(){
        IFormView view = this.getView();
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("pa_operatelog");
        fsp.setCaption(ResManager.loadKDString("操作日志", "ProcessInstanceEdit_0", "fi-pa-formplugin"));
        fsp.setCustomParam("instanceId", this.getModel().getValue("id"));
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(fsp);
    }
}
