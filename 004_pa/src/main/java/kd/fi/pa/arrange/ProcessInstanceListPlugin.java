/*
 * Customizes the process instance list. It fills the common filter panel from custom parameters
 * passed when the list is opened, and limits rows to processes the current user has permission
 * for. It checks the terminate, pending and cancel_pending operations before they run and reports
 * success after they finish. Clicking a process number opens the linked process definition. For
 * terminate and pending, beforeDoOperation cancels the first call to show a confirmation, carrying
 * the same FormOperate into the "contentChange" callback; a call whose sourceName is
 * MessageCallBackType skips that confirmation and goes ahead.
 */
package kd.fi.pa.arrange;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.arrange.enums.ExecuteStateEnum;
import kd.fi.pa.helper.ProcessDesignerDataHelper;
import kd.fi.pa.utils.FilterColumnUtil;

public class ProcessInstanceListPlugin extends AbstractListPlugin {

    /**
     * Field name of the system filter column, whose default value is taken from the first combo
     * item it ends up with.
     */
    private static final String FILED_SYSTEM = "system.id";

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Restricts which compare types the system.name scheme filter column offers, passing
        // FilterColumnUtil::excludeEqualCompareType as the rule.
        FilterColumnUtil.hideCompareType(args.getSchemeFilterColumns(), Collections.singletonList("system.name"), FilterColumnUtil::excludeEqualCompareType);
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();

        // In lookup mode the common filter columns are left as they are; only the scheme column
        // change above applies.
        if (listShowParameter.isLookUp()) {
            return;
        }

        try {
            // 初始化条件过滤界面
            List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
            for (FilterColumn filterColumn : filterColumnList) {
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
                // Each common column looks for a custom parameter keyed by its own field name,
                // holding a JSON-serialized ComboItem.
                String itemjson = (String) this.getView().getFormShowParameter().getCustomParam(commonFilterColumn.getFieldName());
                if (StringUtils.isNotEmpty(itemjson)) {
                    // The literal text "null" clears the column's defaults instead of
                    // deserializing; for example, passing "null" under system.id leaves the system
                    // column with no default values.
                    if ("null".equals(itemjson)) {
                        commonFilterColumn.getDefaultValues().clear();
                    } else {
                        ComboItem item = SerializationUtils.fromJsonString(itemjson, ComboItem.class);
                        // Any other value replaces the column's options with just the one passed
                        // item.
                        commonFilterColumn.setComboItems(Collections.singletonList(item));
                    }
                }
                // This runs after the override above, so an item passed for system.id also becomes
                // that column's default; with no items the default is set to null.
                if (FILED_SYSTEM.equals(commonFilterColumn.getFieldName())) {
                    List<ComboItem> comboItems = commonFilterColumn.getComboItems();
                    if (comboItems == null || comboItems.isEmpty()) {
                        commonFilterColumn.setDefaultValue(null);
                    } else {
                        String value = comboItems.get(0).getValue();
                        commonFilterColumn.setDefaultValue(value);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is rethrown as a KDBizException that carries only the message, for
            // example bad JSON or a column that is not a CommonFilterColumn.
            throw new KDBizException(e.getMessage());
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        QFilter permissionProcessFilterByUser = ProcessDesignerDataHelper.getPermissionProcessFilterByUser(RequestContext.get().getCurrUserId());
        // A non-null permission filter marks the user as restricted. The rows are then limited by
        // an "in" filter on process.id, built from the user's process ids and added before the
        // base class applies the filters.
        if (permissionProcessFilterByUser != null) {
            List<Object> processIds = ProcessDesignerDataHelper.getProcessIdsByUserId(RequestContext.get().getCurrUserId());
            e.getQFilters().add(new QFilter("process.id", "in", processIds));
        }
        super.setFilter(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        IFormView view = this.getView();
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        if ("terminate".equals(operateKey)) {
            // 强制结束任务流
            Object[] idArray = listSelectedData.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
            Map<Object, DynamicObject> instanceMap = BusinessDataServiceHelper.loadFromCache(idArray, "pa_processinstance");
            Set<String> executeStateSet = new HashSet<>();
            // Terminate is allowed only from these four states: executing, pending, not executing
            // and stopping.
            executeStateSet.add(ExecuteStateEnum.EXECUTING.getCode());
            executeStateSet.add(ExecuteStateEnum.PENDING.getCode());
            executeStateSet.add(ExecuteStateEnum.UN_EXECUTING.getCode());
            executeStateSet.add(ExecuteStateEnum.STOPPING.getCode());
            // 校验不允许结束的状态
            List<String> unValidateList = instanceMap.values().stream().filter(x -> !executeStateSet.contains(x.getString("executestate"))).map(x -> x.getString("billno")).collect(Collectors.toList());
            if (!unValidateList.isEmpty()) {
                view.showMessage(ResManager.loadKDString("以下所选的任务流实例中存在不是“执行中/待执行/暂挂/终止中”状态的实例，请重新选择。", "ProcessInstanceListPlugin_1", "fi-pa-formplugin"),
                                 String.join("； ", unValidateList), MessageTypes.Default);
                args.setCancel(true);
                return;
            }
            // On the first call the ishasright variable is removed and a confirm dialog is shown,
            // and the operation is cancelled. When the call comes back with sourceName
            // MessageCallBackType, this block is skipped and the operation runs.
            if (!"MessageCallBackType".equals(formOperate.getParameter().get("sourceName"))) {
                formOperate.getOption().removeVariable("ishasright");
                getView().showConfirm(ResManager.loadKDString("系统将等待所选的任务流实例执行完当前节点后，终止任务流的执行，请确认是否继续。", "ProcessInstanceListPlugin_0", "fi-pa-formplugin"),
                                      MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("contentChange", formOperate));
                args.setCancel(true);
            }
        } else if ("pending".equals(operateKey)) {
            // 暂挂
            Object[] idArray = listSelectedData.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
            Map<Object, DynamicObject> instanceMap = BusinessDataServiceHelper.loadFromCache(idArray, "pa_processinstance");
            Set<String> executeStateSet = new HashSet<>();
            executeStateSet.add(ExecuteStateEnum.EXECUTING.getCode());
            // Pending is stricter than terminate: only the executing and not-executing states may
            // be suspended.
            executeStateSet.add(ExecuteStateEnum.UN_EXECUTING.getCode());
            // 校验不允许暂挂的状态
            List<String> unValidateList = instanceMap.values().stream().filter(x -> !executeStateSet.contains(x.getString("executestate"))).map(x -> x.getString("billno")).collect(Collectors.toList());
            if (!unValidateList.isEmpty()) {
                view.showMessage(ResManager.loadKDString("以下所选的任务流实例中存在不是执行中/待执行的实例，请重新选择。", "ProcessInstanceListPlugin_5", "fi-pa-formplugin"),
                                 String.join("； ", unValidateList), MessageTypes.Default);
                args.setCancel(true);
                return;
            }
            // This uses the same confirm-then-rerun pattern as terminate, including removing
            // ishasright before the dialog.
            if (!"MessageCallBackType".equals(formOperate.getParameter().get("sourceName"))) {
                formOperate.getOption().removeVariable("ishasright");
                getView().showConfirm(ResManager.loadKDString("任务流实例将变为暂挂状态，在执行完当前节点后，不再继续后续节点，请确认是否继续。", "ProcessInstanceListPlugin_4", "fi-pa-formplugin"),
                                      MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("contentChange", formOperate));
                args.setCancel(true);
            }
        } else if ("cancel_pending".equals(operateKey)) {
            // 取消暂挂
            if (listSelectedData.size() > 1) {
                view.showTipNotification(ResManager.loadKDString("只允许选择1个任务流实例取消暂挂。", "ProcessInstanceListPlugin_7", "fi-pa-formplugin"));
                args.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        this.getModel();
        IFormView view = this.getView();
        FormOperate formOperate = (FormOperate) args.getSource();
        OperationResult operationResult = args.getOperationResult();
        String operateKey = formOperate.getOperateKey();
        // Nothing happens unless the operation returned a result marked successful. The list is
        // refreshed first so that the new execute states show alongside the notification.
        if (operationResult != null && operationResult.isSuccess()) {
            view.invokeOperation("refresh");
            if ("terminate".equals(operateKey)) {
                view.showSuccessNotification(ResManager.loadKDString("已开始终止任务流实例。", "ProcessInstanceListPlugin_2", "fi-pa-formplugin"));
            } else if ("pending".equals(operateKey)) {
                view.showSuccessNotification(ResManager.loadKDString("暂挂成功。", "ProcessInstanceListPlugin_3", "fi-pa-formplugin"));
            } else if ("cancel_pending".equals(operateKey)) {
                view.showSuccessNotification(ResManager.loadKDString("取消暂挂成功。", "ProcessInstanceListPlugin_6", "fi-pa-formplugin"));
            }

        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);

        // Only process_number links clicked in a bill list are handled. The default open is
        // cancelled before the instance is loaded.
        if ("process_number".equals(args.getFieldName()) && args.getHyperLinkClickEvent() instanceof BillListHyperLinkClickEvent) {
            args.setCancel(true);
            BillListHyperLinkClickEvent linkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
            BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
            String billFormId = billList.getBillFormId();
            // The clicked row's primary key, together with the list's own bill form id, loads the
            // full instance record.
            Object pkId = linkClickEvent.getCurrentRow().getPrimaryKeyValue();
            DynamicObject instanceDyn = BusinessDataServiceHelper.loadSingle(pkId, billFormId);
            // When the instance has a process, the pa_taskarrangement bill for its process_id
            // opens in a new main tab. Otherwise the click does nothing, because the default open
            // was already cancelled.
            if (instanceDyn.get("process") != null) {
                BillShowParameter bsp = new BillShowParameter();
                bsp.setFormId("pa_taskarrangement");
                bsp.setPkId(instanceDyn.getLong("process_id"));
                bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                getView().showForm(bsp);
            }

        }
    }
}
