/*
 * Drives the list of share factor records ("pa_sharefactor"), keeping the filter panel's analysis
 * system and analysis model choices in step and guarding the disable, delete and maintain-factor
 * toolbar operations. filterContainerInit fills the system and model columns with enabled items
 * and default values, filterContainerBeforeF7Select narrows model lookups by the chosen system,
 * and filterContainerSearchClick hands the page cache to PARuleHelper. beforeShowBill reads the
 * same filter values through getControlFilterValues to pre-fill a new bill. Deletion runs in two
 * steps: beforeDoOperation shows a confirm box whose callback id confirmCallBack later matches
 * before it deletes the rows. The page cache key "modelComboItem" is cleared in
 * filterContainerInit and rewritten by setModelBySystemId.
 */
package kd.fi.pa.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.pa.common.enums.EnableStatusEnum;
import kd.fi.pa.formplugin.util.PluginExceptionHelper;
import kd.fi.pa.helper.PARuleHelper;
import kd.fi.pa.shareFactor.ShareFactorConvertor;
import kd.fi.pa.utils.FilterColumnUtil;

/**
 * 分摊因子列表插件
 */
public class PAShareFactorListPlugin extends AbstractListPlugin {

    /**
     * Shared condition that keeps only records whose enable field is "1"; filterContainerInit and
     * setModelBySystemId use it, while filterContainerBeforeF7Select builds a local one with the
     * same condition.
     */
    private static final QFilter enableFilter = new QFilter("enable", "=", "1");

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        try {
            BillShowParameter bsp = e.getParameter();
            // Only a new bill gets values from the filter panel; edit and view openings pass
            // through untouched.
            if (BillOperationStatus.ADDNEW == bsp.getBillStatus()) {
                // 新增时，将过滤面板中的分析体系、分析模型带入单据
                IListView listView = (IListView) getView();
                ControlFilters controlFilters = listView.getControlFilters();
                if (controlFilters != null) {
                    Long analysisSystem = null;
                    // 分析体系 ID
                    List<Object> analysisSystemSelect = getControlFilterValues("analysis_system.id");
                    if (analysisSystemSelect != null && !analysisSystemSelect.isEmpty()) {
                        // Only the first selected id is used, parsed through toString, so "123"
                        // becomes 123L; a non-numeric value throws and lands in the catch below.
                        // analysisSystem is assigned only on this id branch.
                        analysisSystem = Long.parseLong(analysisSystemSelect.get(0).toString());
                        bsp.setCustomParam("analysis_system", analysisSystem);
                    } else {
                        // 分析体系名称
                        List<Object> anaSysNameList = controlFilters.getFilter("analysis_system.name");
                        if (anaSysNameList != null && !anaSysNameList.isEmpty()) {
                            // Falls back to an exact name match; when several systems share the
                            // name, the first returned row supplies the id.
                            DynamicObjectCollection anaSys = QueryServiceHelper.query("pa_anasystemsetting", "id", new QFilter[]{new QFilter("name", "=", anaSysNameList.get(0).toString())});
                            if (anaSys != null && !anaSys.isEmpty()) {
                                // 分析体系
                                bsp.setCustomParam("analysis_system", anaSys.get(0).getLong("id"));
                            }
                        }
                    }

                    // 分析模型 ID
                    List<Object> analysisModelSelect = getControlFilterValues("analysis_model.id");
                    if (analysisModelSelect != null && !analysisModelSelect.isEmpty()) {
                        Long analysisModel = Long.parseLong(analysisModelSelect.get(0).toString());

                        // The existence check uses analysisSystem, which holds a value only when
                        // the system came from an id filter; a name-matched system id goes
                        // straight into the custom param and is not used here.
                        QFilter analysisSystemFilter = new QFilter("analysis_system", "=", analysisSystem);
                        QFilter analysisModelFilter = new QFilter("id", "=", analysisModel);
                        // 根据分析模型+所属分析体系，获取分析模型
                        if (QueryServiceHelper.exists("pa_analysismodel", new QFilter[]{analysisSystemFilter,analysisModelFilter})) {
                            bsp.setCustomParam("analysis_model", analysisModel);
                        }
                    } else {
                        // 分析模型名称
                        List<Object> anaModelNameList = controlFilters.getFilter("analysis_model.name");
                        if (anaModelNameList != null && !anaModelNameList.isEmpty()) {
                            // Same name fallback as for the system: the first model whose name
                            // matches exactly wins, with no check against the system.
                            DynamicObjectCollection anaModel = QueryServiceHelper.query("pa_analysismodel", "id", new QFilter[]{new QFilter("name", "=", anaModelNameList.get(0).toString())});
                            if (anaModel != null && ! anaModel.isEmpty()) {
                                // 分析模型
                                bsp.setCustomParam("analysis_model", anaModel.get(0).getLong("id"));
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure is shown as a tip instead of propagating; custom params already set on
            // bsp before the failure stay set.
            PluginExceptionHelper.showExceptionTip(ex, getView());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        IFormView view = this.getView();
        //禁用按钮
        if ("disable".equalsIgnoreCase(operateKey)) {
            ListSelectedRowCollection selectedRows = getSelectedRows();
            if (selectedRows == null || selectedRows.isEmpty()) {
                return;
            }
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            // Rows come from the cache keyed by primary key, so each selected record is checked
            // once.
            Map<Object, DynamicObject> objMap = BusinessDataServiceHelper.loadFromCache(primaryKeyValues, "pa_sharefactor");
            for (Map.Entry<Object, DynamicObject> entry : objMap.entrySet()) {
                DynamicObject shareFactor = entry.getValue();
                // 启用才允许禁用，否则不作任何处理
                String enableStatus = shareFactor.getString("enable");
                // Only enabled rows are checked for references; rows in any other state are left
                // alone. Each referenced row cancels the operation and shows its own tip, and the
                // loop goes on, so several tips can appear.
                if (EnableStatusEnum.enable.getCodeString().equals(enableStatus)) {
                    //禁用时，判断分摊因子是否被引用
                    Long id = (Long) shareFactor.get("id");
                    String number = (String) shareFactor.get("number");
                    if (BaseDataRefrenceHelper.isRefrenced("pa_sharefactor", id)) {
                        args.setCancel(true);
                        view.showTipNotification(String.format(ResManager.loadKDString("编号“%s”已被引用，不允许禁用，请重新选择。", "PAShareFactorListPlugin_0", "fi-pa-formplugin", new Object[0]), number));
                    }
                }
            }
        } else if ("delete".equals(operateKey)) {
            // Delete stops at the first enabled or referenced row with a tip; otherwise it only
            // opens a confirm box, and the DeleteServiceHelper call itself lives in
            // confirmCallBack.
            ListSelectedRowCollection selectedRows = getSelectedRows();
            if (selectedRows == null || selectedRows.isEmpty()) {
                return;
            }
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            // Collects numbers of rows that already hold share_factor_entry rows; they are joined
            // with commas for the message, e.g. {"F01","F02"} gives "F01,F02" in HashSet order.
            Set<String> existEntryNumbers = new HashSet<>(1);
            Map<Object, DynamicObject> objMap = BusinessDataServiceHelper.loadFromCache(primaryKeyValues, "pa_sharefactor");
            for (Map.Entry<Object, DynamicObject> entry : objMap.entrySet()) {
                DynamicObject shareFactor = entry.getValue();
                // 启用不允许删除
                String enableStatus = shareFactor.getString("enable");
                if (EnableStatusEnum.enable.getCodeString().equals(enableStatus)) {
                    view.showTipNotification(ResManager.loadKDString("启用状态的数据不允许删除，请重新选择。", "PAShareFactorListPlugin_1", "fi-pa-formplugin", new Object[0]));
                    return;
                }
                //判断分摊因子是否被引用
                Long id = (Long) shareFactor.get("id");
                String number = shareFactor.getString("number");
                if (BaseDataRefrenceHelper.isRefrenced("pa_sharefactor", id)) {
                    view.showTipNotification(String.format(ResManager.loadKDString("编号“%s”被引用不允许删除，请重新选择。", "PAShareFactorListPlugin_2", "fi-pa-formplugin", new Object[0]), number));
                    return;
                } else {
                    //分摊因子已经维护因子值的，提示
                    DynamicObjectCollection factorEntry = shareFactor.getDynamicObjectCollection("share_factor_entry");
                    if (factorEntry != null && !factorEntry.isEmpty()) {
                        existEntryNumbers.add(number);
                    }
                }
            }
            // The message and callback id differ, but confirmCallBack treats both ids the same
            // way.
            if (!existEntryNumbers.isEmpty()) {
                view.showConfirm(String.format(ResManager.loadKDString("编号“%s”分摊因子已维护因子值，是否继续删除？", "PAShareFactorListPlugin_3", "fi-pa-formplugin", new Object[0]),
                        String.join(",", existEntryNumbers)), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("confirmDeleteExistFactorEntry", this));
            } else {
                view.showConfirm(ResManager.loadKDString("数据删除后无法恢复，是否继续删除？", "PAShareFactorListPlugin_4", "fi-pa-formplugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("confirmDeleteFactor", this));
            }
        } else if ("setsharefactor_period".equals(operateKey)) {
            //维护因子
            ShareFactorConvertor.generateShareFactorBill(this.getView());
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String key = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult messageBoxResult = messageBoxClosedEvent.getResult();
        // Only a Yes answer to one of the two delete confirms acts; any other answer or callback
        // id does nothing.
        if (MessageBoxResult.Yes == messageBoxResult) {
            if ("confirmDeleteExistFactorEntry".equals(key) || "confirmDeleteFactor".equals(key)) {
                // The selection is read again here, so the rows deleted are those selected when
                // the box closes, not the set checked in beforeDoOperation.
                Set<Long> selectRowIds = getSelectRowIds();
                if (selectRowIds == null || selectRowIds.isEmpty()) {
                    return;
                }
                QFilter deleteIdFilter = new QFilter("id", "in", selectRowIds);
                // All selected ids are deleted in one call, and the returned count goes into the
                // success message, e.g. 3 gives "成功删除3条数据。"; the refresh then reloads the list.
                int successDelete = DeleteServiceHelper.delete("pa_sharefactor", new QFilter[]{deleteIdFilter});
                IFormView view = this.getView();
                view.showSuccessNotification(String.format(ResManager.loadKDString("成功删除%d条数据。", "PAShareFactorListPlugin_5", "fi-pa-formplugin", new Object[0]), successDelete));
                view.invokeOperation("refresh");
            }
        }
    }

    /**
     * Returns null, not an empty set, when nothing is selected, which is why the caller checks
     * both. Keys are parsed through toString, so a non-numeric key throws NumberFormatException.
     */
    private Set<Long> getSelectRowIds() {
        Set<Long> selectIds = null;
        ListSelectedRowCollection selectedRows = getSelectedRows();
        if (selectedRows != null && !selectedRows.isEmpty()) {
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            selectIds = new HashSet<>(primaryKeyValues.length);
            for (Object primaryKeyValue : primaryKeyValues) {
                selectIds.add(Long.parseLong(primaryKeyValue.toString()));
            }
        }
        return selectIds;
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
        // When the common filter map is present it must hold a non-empty "FieldName" list, because
        // its first value is read without a check; a null map passes "".
        PARuleHelper.processFilterItemSelectedByDefault(args, this.getPageCache(), currentCommonFilter == null ? "" : currentCommonFilter.get("FieldName").get(0).toString(), "analysis_system.id", "analysis_model.id");
    }

    /**
     * 过滤面板初始化动作
     * 1. 去掉分析模型、分析体系名称列的等于运算
     * 2. 默认分析体系值为未禁用的第一个体系，且分析模型值为该体系下未禁用的第一个模型
     * 3. 分析体系、分析模型仅显示未禁用的数据
     * @param args
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        IListView listView = (IListView) this.getView();
        IPageCache pageCache = getPageCache();
        // Clears the cached default model so an earlier value does not linger; setModelBySystemId
        // writes it again when a model column is rebuilt.
        pageCache.put("modelComboItem", null);
        ControlFilters controlFilters = listView.getControlFilters();
        FilterColumn systemFilter = args.getFilterColumn("analysis_system.name");
        FilterColumn modelFilter = args.getFilterColumn("analysis_model.name");

        // 1. 去掉分析模型、分析体系名称列的等于运算
        FilterColumnUtil.hideCompareType(args.getSchemeFilterColumns(), Arrays.asList("analysis_system.name", "analysis_model.name"), FilterColumnUtil::excludeEqualCompareType);

        // No control filters means the first load with nothing chosen yet, so defaults are
        // computed; otherwise the current system choice drives the model items.
        if (controlFilters == null) {
            // 初次加载时，对体系及对应模型做默认初始化
            // 2. 默认分析体系值为未禁用的第一个体系
            List<ComboItem> systemComboItem = PARuleHelper.getComboItems("pa_anasystemsetting", enableFilter);
            PARuleHelper.setComboItems(systemFilter, systemComboItem);
            // With no enabled system, the model column gets empty items and no default is set.
            if(systemComboItem.isEmpty()) {
                PARuleHelper.setComboItems(modelFilter, PARuleHelper.getEmptyComboItems());
                return;
            }
            // The default system is the first combo item in whatever order getComboItems returns;
            // its value is parsed as a Long, so it must be a numeric id.
            String systemStr = systemComboItem.get(0).getValue();
            systemFilter.setDefaultValue(systemStr);
            //分析模型默认值为该体系下未禁用的第一个模型
            setModelBySystemId(modelFilter, Long.valueOf(systemStr), pageCache);
        } else {
            List<Object> systemList = controlFilters.getFilter("analysis_system.id");
            if (systemList != null && !systemList.isEmpty()) {
                // The first system value is cast straight to String, so a filter value of another
                // type would fail the cast.
                String systemStr = (String) systemList.get(0); // 获取分析体系
                setModelBySystemId(modelFilter, Long.valueOf(systemStr), pageCache);
            } else {
                // 3. 未选分析体系，设置空模型
                PARuleHelper.setComboItems(modelFilter, PARuleHelper.getEmptyComboItems());
            }
        }
    }

    /**
     * 分析模型F7选择前，按所选分析体系过滤可选的分析模型
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        IFormView view = this.getView();
        String fieldName = args.getFieldName();
        ControlFilters controlFilters = ((IListView) this.getView()).getControlFilters();
        List<QFilter> qFilters = args.getQfilters();
        QFilter enableFilter =  new QFilter("enable", "=", "1");

        switch(fieldName) {
            case "analysis_model.id":
                // The model id lookup is narrowed only when a system id is chosen; without one no
                // extra filter is added and the F7 opens unrestricted.
                List<Object> anaSysList = controlFilters == null ? null : controlFilters.getFilter("analysis_system.id");
                if(anaSysList != null && !anaSysList.isEmpty()) {
                    // 1-配置了分析体系
                    qFilters.add(new QFilter("analysis_system", "=", Long.parseLong(anaSysList.get(0).toString())).and(enableFilter).and(PARuleHelper.getAnalysisPeriodFilter()));
                    qFilters.add(PARuleHelper.getDateTimeFilterInModel());
                }
                break;
            case "analysis_model.name":
                List<Object> anaSysListForName = controlFilters == null ? null : controlFilters.getFilter("analysis_system.name");
                // The model name lookup needs a non-empty system name; otherwise it shows a tip
                // and cancels the F7.
                if (anaSysListForName != null && !anaSysListForName.isEmpty() && !StringUtils.isEmpty(anaSysListForName.get(0).toString())) {
                    // 1-配置了分析体系
                    DynamicObjectCollection anaSystem = QueryServiceHelper.query("pa_anasystemsetting", "id",
                            new QFilter("name", "=", anaSysListForName.get(0)).and(enableFilter).toArray());
                    Set<Object> modelIdSet = new HashSet<>(anaSystem.size());
                    anaSystem.forEach(dyo -> modelIdSet.add(dyo.get("id")));
                    qFilters.add(new QFilter("analysis_system", "in", modelIdSet).and(enableFilter));
                    qFilters.add(PARuleHelper.getAnalysisPeriodFilter());
                    qFilters.add(PARuleHelper.getDateTimeFilterInModel());
                } else {
                    // 2-未配置分析体系，提示选择分析体系并取消f7选择
                    view.showTipNotification(ResManager.loadKDString("请选择分析体系。", "PAShareFactorListPlugin_6", "fi-pa-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                break;
        }
    }

    /**
     * 根据体系ID获取模型
     */
    private void setModelBySystemId(FilterColumn modelFilter, Long system, IPageCache pageCache) {
        // Models must belong to the given system, be enabled and pass PARuleHelper's analysis
        // period and date-time filters.
        QFilter qFilter = new QFilter("analysis_system", "=", system).and(enableFilter).and(PARuleHelper.getAnalysisPeriodFilter()).and(PARuleHelper.getDateTimeFilterInModel());
        List<ComboItem> modelComboItems = PARuleHelper.getComboItems("pa_analysismodel", qFilter);
        PARuleHelper.setComboItems(modelFilter, modelComboItems);
        // 仅普通过滤列设置默认模型
        if (modelFilter instanceof CommonFilterColumn) {
            // 默认取第一个模型，无模型时为空
            String defaultModel = !modelComboItems.isEmpty() ? modelComboItems.get(0).getValue() : null;
            modelFilter.setDefaultValue(defaultModel);
            pageCache.put("modelComboItem", defaultModel);
        }
    }

    /**
     * 获取过滤方案中的控件值
     * @param filterControlName 过滤方案控件
     */
    private List<Object> getControlFilterValues(String filterControlName) {
        // Returns an empty list when the view has no control filters or there is no "billlistap"
        // list control.
        List<Object> filterValueList = new ArrayList<>(1);
        ListView listView = (ListView) getView();
        ControlFilters controlFilters = listView.getControlFilters();
        if (controlFilters == null) {
            return filterValueList;
        }
        BillList billlistap = (BillList) this.getControl("billlistap");
        if (billlistap == null) {
            return filterValueList;
        }
        // 获取过滤面板值
        FilterParameter filterParameter = billlistap.generalFilterParameter();
        // The list's general filter parameter is tried first, taking only the first QFilter whose
        // property equals the name, so the result holds one value.
        Optional<QFilter> optional = filterParameter.getQFilters().stream().filter(q -> q.getProperty().equals(filterControlName)).findFirst();
        if (optional.isPresent()) {
            filterValueList.add(optional.get().getValue());
        } else {
            // 否则取控件过滤值
            filterValueList = controlFilters.getFilter(filterControlName);
        }
        return filterValueList;
    }

}
