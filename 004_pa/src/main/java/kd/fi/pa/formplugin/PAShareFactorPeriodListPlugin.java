/*
 * Drives the period share factor list by keeping its filter panel and new-bill creation tied to
 * the selected analysis system and model. filterContainerInit fills the system and model combo
 * items and stores the default model under the page cache key "modelComboItem".
 * filterContainerSearchClick passes that cache to PARuleHelper. filterContainerBeforeF7Select
 * narrows the system and model pickers, using the shared enableFilter. beforeShowBill reads the
 * system and model currently filtered on the list and passes them as custom parameters to a new
 * bill.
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
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.formplugin.util.PluginExceptionHelper;
import kd.fi.pa.helper.PARuleHelper;
import kd.fi.pa.utils.FilterColumnUtil;

/**
 *
 * 期间分摊因子列表页面插件类
 *
 */
public class PAShareFactorPeriodListPlugin extends AbstractListPlugin {
    /**
     * This filter is shared by every hook and keeps only rows whose enable value is "1".
     */
    private static final QFilter enableFilter = new QFilter("enable","=","1");//是否禁用为否
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        try {
            BillShowParameter bsp = e.getParameter();
            // Custom parameters are set only when a bill is opened in ADDNEW status; edits and
            // views are left untouched.
            if (BillOperationStatus.ADDNEW == bsp.getBillStatus()) {
                IListView listView = (IListView) this.getView();
                ControlFilters controlFilters = listView.getControlFilters();
                if (controlFilters != null) {//可取到
                    Long analysisSystem = null;//分析体系
                    //1 分析体系  根据上层查询
                    List<Object> analysisSystemSelect = this.getControlFilterValues("analysis_system.id");
                    if(analysisSystemSelect!=null && !analysisSystemSelect.isEmpty()) {
                        // Only the first value is used, parsed from its string form. A non-numeric
                        // value throws and ends in the catch below.
                        analysisSystem = Long.parseLong(analysisSystemSelect.get(0).toString());
                        bsp.setCustomParam("analysis_system", analysisSystem);
                    } else {
                        // If no id is filtered, the system is looked up by name in
                        // pa_anasystemsetting and the first match's id is passed. The local
                        // analysisSystem stays null on this path.
                        List<Object> anaSysNameList = controlFilters.getFilter("analysis_system.name");//获取上层分析体系的过滤
                        if(anaSysNameList!=null && !anaSysNameList.isEmpty()) {
                            DynamicObjectCollection anaSys = QueryServiceHelper.query("pa_anasystemsetting", "id",
                                    new QFilter[]{new QFilter("name", "=", anaSysNameList.get(0).toString())});
                            if (!(anaSys == null || anaSys.isEmpty())) {
                                bsp.setCustomParam("analysis_system", anaSys.get(0).getLong("id"));
                            }
                        }
                    }
                    //2 分析模型 根据上层查询
                    List<Object> analysisModelSelect =  this.getControlFilterValues("analysis_model.id");
                    if(analysisModelSelect!=null && !analysisModelSelect.isEmpty()) {
                        Long analysisModel = Long.parseLong(analysisModelSelect.get(0).toString());
                        // The model id is passed only if pa_analysismodel has a row with that id
                        // and an analysis_system equal to analysisSystem from the step above.
                        QFilter analysisSystemFilter =new QFilter("analysis_system", "=", analysisSystem);
                        QFilter analysisModelFilter = new QFilter("id", "=", analysisModel);
                        if(QueryServiceHelper.exists("pa_analysismodel", new QFilter[]{analysisSystemFilter,analysisModelFilter}))
                            bsp.setCustomParam("analysis_model",analysisModel);
                    } else {
                        List<Object> anaModelNameList = controlFilters.getFilter("analysis_model.name");
                        if(anaModelNameList!=null && !anaModelNameList.isEmpty()) {
                            // A model found by name is taken as the first name match, without
                            // checking which system it belongs to.
                            DynamicObjectCollection anaModel = QueryServiceHelper.query("pa_analysismodel", "id",
                                    new QFilter[]{new QFilter("name", "=", anaModelNameList.get(0).toString())});
                            if (!(anaModel == null || anaModel.isEmpty())) {
                                bsp.setCustomParam("analysis_model", anaModel.get(0).getLong("id"));
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure while preparing the parameters is shown to the user as a tip and is not
            // rethrown.
            PluginExceptionHelper.showExceptionTip(ex,getView());//异常提示
        }
    }
    private List<Object> getControlFilterValues(String filterControlName) {
        // The method returns an empty list when the view has no control filters or there is no
        // billlistap control.
        List<Object> filterValueList=new ArrayList<>(1);
        ListView listView = (ListView) this.getView();
        ControlFilters controlFilters = listView.getControlFilters();
        if(controlFilters==null) return filterValueList;
        BillList billlistap = (BillList)this.getControl("billlistap");
        if(billlistap==null) return filterValueList;
        FilterParameter filterParameter = billlistap.generalFilterParameter();
        // Only a QFilter whose property equals the requested name exactly counts, and just the
        // first such filter's value is returned. Otherwise the parent control filter list is
        // returned as is, which may be null, so callers check for null.
        Optional<QFilter> optional = filterParameter.getQFilters().stream().filter(q -> q.getProperty().equals(filterControlName)).findFirst();
        if(optional.isPresent()) {
            filterValueList.add(optional.get().getValue());
        } else  {
            filterValueList = controlFilters.getFilter(filterControlName);//获取上层过滤
        }
        return filterValueList;
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        IFormView view = this.getView();
        String fieldName = args.getFieldName();
        IListView listView = ((IListView)this.getView());
        ControlFilters controlFilters = listView.getControlFilters();
        List<QFilter> qFilters = args.getQfilters();
        // The model picker filter combines PARuleHelper's analysis period and model date-time
        // filters with the enabled condition.
        QFilter commonFilter = PARuleHelper.getAnalysisPeriodFilter().and(PARuleHelper.getDateTimeFilterInModel()).and(enableFilter);
        switch (fieldName) {
            case "analysis_system.id":
            case "analysis_system.name":
                // The system pickers, by id or by name, only list enabled systems.
                qFilters.add(enableFilter);
                break;
            case "analysis_model.id":
                // The model-by-id picker needs a system id from the parent control filters.
                // Without one, the pick is cancelled with a tip.
                List<Object> anaSysList = controlFilters == null ? null : controlFilters.getFilter("analysis_system.id");
                if (anaSysList!=null && !anaSysList.isEmpty()) {
                    qFilters.add(commonFilter.and(new QFilter("analysis_system", "=", Long.parseLong(anaSysList.get(0).toString()))));
                } else {
                    view.showTipNotification(ResManager.loadKDString("请选择分析体系。", "PAShareFactorPeriodListPlugin_3", "fi-pa-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                break;
            case "analysis_model.name":
                List<Object> anaSysList2 = controlFilters == null ? null : controlFilters.getFilter("analysis_system.name");
                if (anaSysList2!=null && !anaSysList2.isEmpty()) {
                    // A system name can match several enabled systems. All their ids are collected
                    // (into modelIdSet, despite its name) and used in an "in" filter. If no system
                    // matches, the set is empty.
                    DynamicObjectCollection anaSystem = QueryServiceHelper.query("pa_anasystemsetting", "id", new QFilter("name", "=", anaSysList2.get(0)).and(enableFilter).toArray());
                    Set<Object> modelIdSet = new HashSet<Object>(anaSystem.size());
                    anaSystem.forEach(dyo -> modelIdSet.add(dyo.get("id")));
                    qFilters.add(commonFilter.and(new QFilter("analysis_system", "in", modelIdSet)));
                } else {
                    view.showTipNotification(ResManager.loadKDString("请选择分析体系。", "PAShareFactorPeriodListPlugin_3", "fi-pa-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                break;
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        IListView listView = (IListView) this.getView();
        IPageCache pageCache = this.getPageCache();
        // The cached default model is reset on every init before it is recomputed below.
        pageCache.put("modelComboItem", null);
        ControlFilters controlFilters = listView.getControlFilters();
        FilterColumn systemFilter = args.getFilterColumn("analysis_system.name");
        FilterColumn modelFilter = args.getFilterColumn("analysis_model.name");
        // The compare types chosen by FilterColumnUtil::excludeEqualCompareType are hidden on both
        // name columns.
        FilterColumnUtil.hideCompareType(args.getSchemeFilterColumns(), Arrays.asList("analysis_system.name", "analysis_model.name"), FilterColumnUtil::excludeEqualCompareType);
        // Without parent control filters, the system combo lists all enabled systems and defaults
        // to the first. When there are none, the model combo is emptied and init stops.
        if (controlFilters == null) {
            List<ComboItem> systemComboItem = PARuleHelper.getComboItems("pa_anasystemsetting", enableFilter);
            PARuleHelper.setComboItems(systemFilter, systemComboItem);
            if (systemComboItem.isEmpty()) {
                PARuleHelper.setComboItems(modelFilter, PARuleHelper.getEmptyComboItems());
                return;
            }
            String systemStr = systemComboItem.get(0).getValue();
            systemFilter.setDefaultValue(systemStr);
            // The combo value is parsed as a Long system id, so combo values are expected to hold
            // numeric ids.
            String modelDefaultValue = this.setModelBySystemId(modelFilter, Long.valueOf(systemStr), pageCache);
            pageCache.put("modelComboItem", modelDefaultValue);
        } else {
            List<Object> systemList = controlFilters.getFilter("analysis_system.id");
            // With parent control filters but no system id among them, the model combo is emptied.
            if (systemList == null || systemList.isEmpty()) {
                PARuleHelper.setComboItems(modelFilter, PARuleHelper.getEmptyComboItems());
            } else {
                String systemStr = (String)systemList.get(0);
                String modelDefaultValue = this.setModelBySystemId(modelFilter, Long.valueOf(systemStr), pageCache);
                pageCache.put("modelComboItem", modelDefaultValue);
            }
        }
    }
    /**
     * The model combo is filled with enabled models of the given system that also pass the period
     * and date-time filters. A default (the first item, or null when the list is empty) is set and
     * cached only for a CommonFilterColumn. Otherwise null is returned, and the callers then store
     * null under "modelComboItem".
     */
    private String setModelBySystemId(FilterColumn modelFilter, Long system, IPageCache pageCache) {
        QFilter qFilter = new QFilter("analysis_system", "=", system).and(enableFilter).and(PARuleHelper.getAnalysisPeriodFilter()).and(PARuleHelper.getDateTimeFilterInModel());
        List<ComboItem> modelComboItems = PARuleHelper.getComboItems("pa_analysismodel", qFilter);
        PARuleHelper.setComboItems(modelFilter, modelComboItems);
        if (modelFilter instanceof CommonFilterColumn) {
            String defaultModel = !modelComboItems.isEmpty() ? (modelComboItems.get(0)).getValue() : null;
            modelFilter.setDefaultValue(defaultModel);
            pageCache.put("modelComboItem", defaultModel);
            return defaultModel;
        }
        return null;
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
        // The first "FieldName" value of the current common filter is passed, or an empty string
        // when there is no common filter.
        PARuleHelper.processFilterItemSelectedByDefault(args, this.getPageCache(),
                currentCommonFilter == null ? "" : currentCommonFilter.get("FieldName").get(0).toString(),
                "analysis_system.id", "analysis_model.id");
    }

}
