/*
 * Drives the task-flow list (`pa_taskarrangement`): it shapes the filter panel, limits the rows to
 * the current user's permitted flows, and checks each operation before and after it runs. On init,
 * a serialized `ComboItem` can be passed per field key in the show parameter to narrow a common
 * filter column, and the analysis-system column is preselected from it. Opening a bill from the
 * list forwards the analysed `anaSystemId` taken from the current filter. Before an operation,
 * single-selection, state and creator-or-manager checks may cancel it. After success it opens the
 * publish or execute dialog, or a process-instance list that receives its analysis system in the
 * same JSON form the init step decodes.
 */
package kd.fi.pa.formplugin.arrangement;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.helper.ProcessDesignerDataHelper;
import kd.fi.pa.utils.FilterColumnUtil;

/**
 * 任务流设计器列表插件
 */
public class PAProcessDesignerListPlugin extends AbstractListPlugin {

    /**
     * Field key of the analysis-system id column; after the combo-item narrowing in
     * filterContainerInit, its default becomes the first remaining item's value.
     */
    private static final String FILED_SYSTEM = "anasystem.id";

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Hands the analysis-system name column of the scheme filters to FilterColumnUtil, with
        // excludeEqualCompareType as the rule for adjusting its compare types; this runs before
        // the lookup check, so it also applies when the list is opened as a lookup.
        FilterColumnUtil.hideCompareType(args.getSchemeFilterColumns(), Collections.singletonList("anasystem.name"),
                FilterColumnUtil::excludeEqualCompareType);
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // In lookup mode the common filter columns keep their configured items and defaults; only
        // the scheme adjustment above has been made.
        if (listShowParameter.isLookUp()) {
            return;
        }

        try {
            List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();

            for (FilterColumn filterColumn : filterColumnList) {
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
                // The custom parameter is keyed by the column's field name and holds a JSON
                // ComboItem, as showProcessInstance writes under "system.id". The literal text
                // "null" clears the column's defaults; any other non-empty text replaces the whole
                // item list with that single item, so only that value can be chosen.
                String itemjson = (String) this.getView().getFormShowParameter()
                        .getCustomParam(commonFilterColumn.getFieldName());
                if (StringUtils.isNotEmpty(itemjson)) {
                    if ("null".equals(itemjson)) {
                        commonFilterColumn.getDefaultValues().clear();
                    } else {
                        ComboItem item = SerializationUtils.fromJsonString(itemjson, ComboItem.class);
                        commonFilterColumn.setComboItems(Collections.singletonList(item));
                    }

                }

                // Example: a parameter decoding to an item with value "123" leaves the items as
                // ["123"], so the default becomes "123"; with no items at all the default is set
                // to null rather than left at its configured value.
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
            // Any failure here, such as bad JSON or a column that is not a CommonFilterColumn, is
            // rethrown as a KDBizException carrying only the message text; the original exception
            // is not attached.
            throw new KDBizException(e.getMessage());
        }

    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // The filter is built from the current user's id and is added on every list query, so two
        // users can see different rows in the same list.
        QFilter permissionProcessFilterByUser = ProcessDesignerDataHelper
                .getPermissionProcessFilterByUser(RequestContext.get().getCurrUserId());
        e.addCustomQFilter(permissionProcessFilterByUser);
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // Sets "anaSystemId" on the bill's show parameter from the common filter. The name filter
        // wins when it holds exactly one non-blank value; only otherwise is the id filter
        // consulted.
        super.beforeShowBill(e);
        // 获取公共过滤条件容器
        ControlFilters controlFilters = this.getControlFilters();
        if (controlFilters != null) {
            List<Object> systemFilterValues = controlFilters.getFilter("anasystem.name");
            List<Object> systemIdFilterValues = controlFilters.getFilter("anasystem.id");
            // Because this is an else-if, a single name value blocks the id fallback even when no
            // id is set below, for instance if the compare type is not EQUAL or the name matches
            // zero or several systems.
            if (!CollectionUtils.isEmpty(systemFilterValues) && systemFilterValues.size() == 1
                    && systemFilterValues.get(0) != null && StringUtils.isNotBlank(systemFilterValues.get(0).toString())) {
                Map<String, ControlFilter> filters = controlFilters.getFilters();
                ControlFilter controlFilter = filters.get("anasystem.name");// 分析体系
                if (controlFilter != null && CompareTypeEnum.EQUAL.getId().equals(controlFilter.getCompareType())) {
                    // 根据名称加载分析体系
                    Map<Object, DynamicObject> systemMap = BusinessDataServiceHelper.loadFromCache(
                            "pa_anasystemsetting",
                            new QFilter[] { new QFilter("name", "=", systemFilterValues.get(0).toString()) });
                    // The id is passed only when the name matches exactly one analysis system, so
                    // an ambiguous name passes nothing.
                    if (systemMap != null && systemMap.size() == 1) {
                        Optional<DynamicObject> analysisSystem = systemMap.values().stream().findFirst();
                        Long systemId = analysisSystem.map(dynamicObject -> dynamicObject.getLong("id")).orElse(0L);
                        e.getParameter().setCustomParam("anaSystemId", systemId);
                    }
                }
            } else if (!CollectionUtils.isEmpty(systemIdFilterValues) && systemIdFilterValues.size() == 1
                    && systemIdFilterValues.get(0) != null
                    && StringUtils.isNotBlank(systemIdFilterValues.get(0).toString())) {
                // Long.parseLong throws NumberFormatException if the single id value is not
                // numeric text.
                e.getParameter().setCustomParam("anaSystemId", Long.parseLong(systemIdFilterValues.get(0).toString()));
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        try {
            FormOperate formOperate = (FormOperate) args.getSource();
            String operateKey = formOperate.getOperateKey();

            ListSelectedRowCollection listSelectedData = args.getListSelectedData();
            // Publishing several flows at once is refused before any other check, so the later
            // "publish" permission branch only ever sees one row.
            if ("publish".equals(operateKey) && listSelectedData.size() > 1) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("一次只允许发布一个任务流，请重新选择。", "PAProcessDesignerListPlugin_0",
                                "fi-pa-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // checkBeforeExecute may cancel the operation but does not return from here, so the
            // permission check below still runs. "execute" and "viewprocess" have no case in that
            // check's switch, so it returns false for them and never cancels them.
            if ("execute".equals(operateKey)) {
                checkBeforeExecute(args);
            } else if ("viewprocess".equals(operateKey)) {
                if (listSelectedData == null || listSelectedData.isEmpty()) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择数据。", "PAProcessDesignerListPlugin_3",
                                    "fi-pa-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                if (listSelectedData.size() > 1) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("一次只允许查询1个任务流。", "PAProcessDesignerListPlugin_4",
                                    "fi-pa-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }

            // A true result means a message has already been shown, so the operation is cancelled.
            boolean result = operatePerMissionCheck(operateKey, listSelectedData);
            if (result) {
                args.setCancel(true);
            }
        } catch (Exception exception) {
            // Exceptions raised above, including KDBizException, are rewrapped as a new
            // KDBizException that keeps only the message.
            throw new KDBizException(exception.getMessage());
        }
    }

    /**
     * 操作权限校验,如果检验不通过，需要弹出提示面板，返回true。如果校验通过，返回false，业务流程继续执行
     * 涉及到的操作： 1.发布 2.提交 3.撤销 4.审核 5.反审核 6.删除 7.禁用 8.启用
     * @param operateKey
     * @param listSelectedData
     * @return true or false
     */
    public boolean operatePerMissionCheck(String operateKey, ListSelectedRowCollection listSelectedData) {
        // With no operation key or no selected rows the check passes, and the operation goes on.
        if (StringUtils.isEmpty(operateKey) || listSelectedData == null || listSelectedData.isEmpty()) {
            return false;
        }
        boolean selectOne = listSelectedData.size() == 1;
        long currUserId = RequestContext.get().getCurrUserId();
        // Selected primary keys are loaded in one cached batch; any id that yields no object is
        // absent from the map and is therefore not checked.
        Object[] idArray = listSelectedData.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
        Map<Object, DynamicObject> arrangementMap = BusinessDataServiceHelper.loadFromCache(idArray,
                "pa_taskarrangement");
        // A set, so a flow number reported twice appears only once in the joined message.
        Set<String> errorNumbers = new HashSet<>(10);
        for (DynamicObject dyn : arrangementMap.values()) {
            // The allowed users are the creator plus each process-manager entry's user id.
            // Example: creator 10 and managers 20 and 30 allow users 10, 20 and 30; current user
            // 40 puts this flow's number into errorNumbers.
            Set<Long> userIds = new HashSet<>(10);
            userIds.add(dyn.getLong("creator.id"));
            DynamicObjectCollection processManager = dyn.getDynamicObjectCollection("processmanager");
            if (processManager != null && !processManager.isEmpty()) {
                userIds.addAll(processManager.stream().map(dy -> dy.getDynamicObject("fbasedataid").getLong("id"))
                        .collect(Collectors.toSet()));
            }
            if (!userIds.contains(currUserId)) {
                errorNumbers.add(dyn.getString("number"));
            }
        }
        if (errorNumbers.isEmpty()) {
            return false;
        } else {
            // The message form depends on how many rows were selected, not on how many failed.
            // With 3 rows selected and 1 failing, the dialog lists that one number, with entries
            // joined by "； ". Publish always uses the single tip, because multi-row publish was
            // refused earlier.
            switch (operateKey) {
            case "publish":
                this.getView().showTipNotification(
                        ResManager.loadKDString("您不是该任务流的创建人或管理员，无法对任务流进行发布。",
                                "PAProcessDesignerListPlugin_5", "fi-pa-formplugin", new Object[0]));
                break;
            case "submit":
                if (selectOne) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("您不是该任务流的创建人或管理员，无法对任务流进行提交。",
                                    "PAProcessDesignerListPlugin_13", "fi-pa-formplugin", new Object[0]));
                } else {
                    this.getView().showMessage(
                            ResManager.loadKDString("您不是以下所选任务流的创建人或管理员，无法对任务流进行提交。",
                                    "PAProcessDesignerListPlugin_6", "fi-pa-formplugin", new Object[0]),
                            String.join("； ", errorNumbers), MessageTypes.Default);
                }
                break;
            case "unsubmit":
                if (selectOne) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("您不是该任务流的创建人或管理员，无法对任务流进行撤销。",
                                    "PAProcessDesignerListPlugin_14", "fi-pa-formplugin", new Object[0]));
                } else {
                    this.getView().showMessage(
                            ResManager.loadKDString("您不是以下所选任务流的创建人或管理员，无法对任务流进行撤销。",
                                    "PAProcessDesignerListPlugin_7", "fi-pa-formplugin", new Object[0]),
                            String.join("； ", errorNumbers), MessageTypes.Default);
                }
                break;
            case "audit":
                if (selectOne) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("您不是该任务流的创建人或管理员，无法对任务流进行审核。",
                                    "PAProcessDesignerListPlugin_15", "fi-pa-formplugin", new Object[0]));
                } else {
                    this.getView().showMessage(
                            ResManager.loadKDString("您不是以下所选任务流的创建人或管理员，无法对任务流进行审核。",
                                    "PAProcessDesignerListPlugin_8", "fi-pa-formplugin", new Object[0]),
                            String.join("； ", errorNumbers), MessageTypes.Default);
                }
                break;
            case "unaudit":
                if (selectOne) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("您不是该任务流的创建人或管理员，无法对任务流进行反审核。",
                                    "PAProcessDesignerListPlugin_16", "fi-pa-formplugin", new Object[0]));
                } else {
                    this.getView().showMessage(
                            ResManager.loadKDString("您不是以下所选任务流的创建人或管理员，无法对任务流进行反审核。",
                                    "PAProcessDesignerListPlugin_9", "fi-pa-formplugin", new Object[0]),
                            String.join("； ", errorNumbers), MessageTypes.Default);
                }
                break;
            case "delete":
                if (selectOne) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("您不是该任务流的创建人或管理员，无法对任务流进行删除。",
                                    "PAProcessDesignerListPlugin_17", "fi-pa-formplugin", new Object[0]));
                } else {
                    this.getView().showMessage(
                            ResManager.loadKDString("您不是以下所选任务流的创建人或管理员，无法对任务流进行删除。",
                                    "PAProcessDesignerListPlugin_10", "fi-pa-formplugin", new Object[0]),
                            String.join("； ", errorNumbers), MessageTypes.Default);
                }
                break;
            case "disable":
                if (selectOne) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("您不是该任务流的创建人或管理员，无法对任务流进行禁用。",
                                    "PAProcessDesignerListPlugin_18", "fi-pa-formplugin", new Object[0]));
                } else {
                    this.getView().showMessage(
                            ResManager.loadKDString("您不是以下所选任务流的创建人或管理员，无法对任务流进行禁用。",
                                    "PAProcessDesignerListPlugin_11", "fi-pa-formplugin", new Object[0]),
                            String.join("； ", errorNumbers), MessageTypes.Default);
                }
                break;
            case "enable":
                if (selectOne) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("您不是该任务流的创建人或管理员，无法对任务流进行启用。",
                                    "PAProcessDesignerListPlugin_19", "fi-pa-formplugin", new Object[0]));
                } else {
                    this.getView().showMessage(
                            ResManager.loadKDString("您不是以下所选任务流的创建人或管理员，无法对任务流进行启用。",
                                    "PAProcessDesignerListPlugin_12", "fi-pa-formplugin", new Object[0]),
                            String.join("； ", errorNumbers), MessageTypes.Default);
                }
                break;
            // Operation keys outside the listed ones are never blocked here, even when the user is
            // neither creator nor manager.
            default:
                return false;
            }
            // Every listed case falls through to here after showing its message, telling the
            // caller to cancel.
            return true;
        }
    }

    private void checkBeforeExecute(BeforeDoOperationEventArgs args) {
        // Reads the view's current selection rather than the event's selected data. The else
        // branch reads element 0, so it expects at least one selected row.
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        if (selectedRows.size() > 1) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("一次只允许执行1个任务流。", "PAProcessDesignerListPlugin_1",
                            "fi-pa-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        } else {
            DynamicObject currentProcess = ProcessDesignerDataHelper
                    .getProcessDyById(Long.valueOf(selectedRows.get(0).getPrimaryKeyValue().toString()));
            // Only a flow with status "C" and enable "1" may run. For example, status "C" with
            // enable "0" shows the error and cancels.
            if (!"C".equals(currentProcess.getString("status")) || !"1".equals(currentProcess.getString("enable"))) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("只允许执行已审核的可用的任务流。", "PAProcessDesignerListPlugin_2",
                                "fi-pa-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        OperationResult operationResult = args.getOperationResult();
        String operateKey = formOperate.getOperateKey();

        // Follow-up forms open only on success. The single-selection checks in beforeDoOperation
        // mean element 0 is the one selected flow for these keys.
        if (operationResult != null && operationResult.isSuccess()) {
            if ("publish".equals(operateKey)) {
                PAProcessPublishFormPlugin.open(this.getView(),
                        Long.valueOf(this.getSelectedRows().get(0).getPrimaryKeyValue().toString()));
            } else if ("execute".equals(operateKey)) {
                PAProcessExecuteFormPlugin.open(this.getView(),
                        Long.valueOf(this.getSelectedRows().get(0).getPrimaryKeyValue().toString()));
            } else if ("viewprocess".equals(operateKey)) {
                Long processId = Long
                        .valueOf(this.getSelectedRows().get(0).getPrimaryKeyValue().toString());
                DynamicObject process = BusinessDataServiceHelper.loadSingleFromCache(processId,
                        "pa_taskarrangement");
                // The flow's own analysis system is passed on, so the instance list opens scoped
                // to it.
                showProcessInstance(processId, process.getLong("anasystem_id"));
            }
        }
    }

    /**
     * Opens the `pa_processinstance` list in a new main tab, filtered to instances of the given
     * process. The system's name and id are serialized as a ComboItem under "system.id", the same
     * form filterContainerInit turns into a single preselected filter item. The system object is
     * used without a null check, so systemId must refer to an existing analysis system.
     */
    public void showProcessInstance(Long processIds, Long systemId) {
        DynamicObject systemDyn = BusinessDataServiceHelper.loadSingleFromCache(systemId,
                "pa_anasystemsetting");
        IFormView view = this.getView();
        ListShowParameter lsp = new ListShowParameter();
        lsp.setBillFormId("pa_processinstance");

        // An "in" filter given one Long, so only instances of that one process are listed.
        QFilter qFilter = new QFilter("process", "in", processIds);
        lsp.getListFilterParameter().setFilter(qFilter);
        ComboItem systemItem = new ComboItem(new LocaleString(systemDyn.getString("name")),
                systemDyn.getString("id"));
        lsp.setCustomParam("system.id", SerializationUtils.toJsonString(systemItem));
        lsp.setFormId("bos_list");
        // Scheme id "0" is passed as the filter scheme for the opened list.
        lsp.setFilterSchemeId("0");
        // 打开新页面
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(lsp);
    }

}
