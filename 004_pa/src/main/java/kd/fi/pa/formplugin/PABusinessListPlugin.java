/*
 * Drives the filter panel and the new-bill defaults of a list whose rows belong to analysis
 * systems and analysis models. When the filter container starts, it picks a default analysis
 * system: one from the control filters if there is one, otherwise the first enabled system ordered
 * by number. It then fills the model combo with that system's enabled models that pass the
 * analysis period filter, and caches the chosen model under "modelComboItem". F7 lookups on the
 * model fields are narrowed to models of the system currently filtered. When a new bill is opened,
 * the org, system and model filtered in the list are copied into the bill's custom parameters.
 */
package kd.fi.pa.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.filter.FilterKeyValueCollections;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterContainerFilterValues;
import kd.bos.form.IPageCache;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.pa.helper.PARuleHelper;
import kd.fi.pa.utils.FilterColumnUtil;

public class PABusinessListPlugin extends AbstractListPlugin{
    /**
     * Shared filter on enable = "1". It is applied to queries on both systems and models and to
     * the system name filter column, so disabled records never appear as choices.
     */
    public final static QFilter enableFilter= new QFilter("enable", "=", "1");

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
        // The helper gets the first field name of the current common filter, or "" when there is
        // none, plus the id keys of the system and model fields and the page cache.
        PARuleHelper.processFilterItemSelectedByDefault(args,this.getPageCache(),currentCommonFilter==null?"": currentCommonFilter.get("FieldName").get(0).toString(),"analysissystem.id","analysismodel.id");
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        // Only the system name column gets the enable filter; other columns keep the filters set
        // by the base class.
        if ("analysissystem.name".equals(args.getFieldName())){
            args.addCustomQFilter(enableFilter);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        IListView listView = (IListView)this.getView();
        IPageCache pageCache = this.getPageCache();
        // The cached model is reset on every init, so a lookup-mode view that returns below leaves
        // it null.
        pageCache.put("modelComboItem", null);// 切换缓存的模型值
        // In lookup (selection) mode no defaults are applied, so the caller's filters stay
        // untouched.
        if (((ListShowParameter)listView.getFormShowParameter()).isLookUp()){
            return;
        }


        ControlFilters controlFilters = listView.getControlFilters();
        // Filters are rebuilt from form parameters only when the view has no control filters and
        // the caller passed isDataCheck = "true". That path also sets "useDefaultValue", which the
        // model default choice below reads.
        if (controlFilters == null && "true".equals(listView.getFormShowParameter().getCustomParam("isDataCheck"))){
            controlFilters = buildControlFiltersByFormParam(args,listView);
        }
        // Both name columns go to the utility, with excludeEqualCompareType as the rule that
        // decides which compare types stay hidden.
        FilterColumnUtil.hideCompareType(args.getSchemeFilterColumns(), Arrays.asList("analysissystem.name", "analysismodel.name"),
                FilterColumnUtil::excludeEqualCompareType);
        FilterColumn anaModelName = args.getFilterColumn("analysismodel.name");
        if (controlFilters == null){
            QFilter[] filters = new QFilter[]{enableFilter};
             // Takes at most one row: the enabled system first in number order.
             DynamicObjectCollection anaSystem = QueryServiceHelper.query("pa_anasystemsetting","id", filters, "number", 1);
           if (anaSystem != null && anaSystem.isEmpty() == false){
               FilterColumn filterColumn = args.getFilterColumn("analysissystem.name");
               // The default is the system id as a string, not its name.
               filterColumn.setDefaultValue(anaSystem.get(0).get("id").toString());
               QFilter modelFilter= new QFilter("analysis_system","=",anaSystem.get(0).get("id"));
               modelFilter=modelFilter.and(enableFilter);
               modelFilter=modelFilter.and(getModelQFilters());
                // Model choices are limited to the chosen system, enabled models, and the analysis
                // period filter.
                List<ComboItem> anaModelCmbList = PARuleHelper.getComboItems("pa_analysismodel",modelFilter);
               PARuleHelper.setComboItems(anaModelName, anaModelCmbList);
               // Only a common filter column gets a default and a cache entry. If no model
               // matched, both become null.
               if (anaModelName instanceof CommonFilterColumn) {
                   String modelValue = (anaModelCmbList.isEmpty() ? null : anaModelCmbList.get(0).getValue());
                   anaModelName.setDefaultValue(modelValue);
                   pageCache.put("modelComboItem", modelValue);
               }
           } else {
               // With no enabled system, the model combo is cleared so no stale models remain.
               PARuleHelper.setComboItems(anaModelName, PARuleHelper.getEmptyComboItems());
           }
        } else {
            List<Object> anaSys = controlFilters.getFilter("analysissystem.id");
            if (anaSys != null && anaSys.isEmpty() == false){
                FilterColumn filterColumn = args.getFilterColumn("analysissystem.name");
                filterColumn.setDefaultValue(anaSys.get(0).toString());
                // The system filter value must parse as a long, or Long.parseLong throws
                // NumberFormatException.
                QFilter modelFilter= new QFilter("analysis_system","=",Long.parseLong((anaSys.get(0).toString())));
                modelFilter=modelFilter.and(enableFilter);
                modelFilter=modelFilter.and(getModelQFilters());
                List<ComboItem> anaModelCmbList = PARuleHelper.getComboItems("pa_analysismodel",modelFilter);
                PARuleHelper.setComboItems(anaModelName, anaModelCmbList);
                if ((anaModelName instanceof CommonFilterColumn)) {
                    List<Object> anaModel = controlFilters.getFilter("analysismodel.id");
                    // The filtered model id wins only when the data-check path set useDefaultValue
                    // to "true". Example: with filter model 88, flag "true" and combo [55, 88],
                    // the default is 88; without the flag it is 55, the first combo item.
                    String modelValue = (CollectionUtils.isNotEmpty(anaModel) && "true".equals(this.getPageCache().get("useDefaultValue")) ? anaModel.get(0).toString()
                            : (anaModelCmbList.isEmpty() ? null : anaModelCmbList.get(0).getValue()));
                    anaModelName.setDefaultValue(modelValue);
                    pageCache.put("modelComboItem", modelValue);
                }
            } else {
                PARuleHelper.setComboItems(anaModelName, PARuleHelper.getEmptyComboItems());
            }
        }
    }

    /**
     * 数据核对过来的，初始化过滤条件
     * @param args
     * @param listView
     */
    private ControlFilters buildControlFiltersByFormParam(FilterContainerInitArgs args, IListView listView) {
        // Each common column whose source field key has a non-empty custom parameter becomes one
        // custom filter entry. Example: key "analysissystem" with parameter "123" gives FieldName
        // ["analysissystem.id"], Value ["123"], and an empty Compare list.
        List<Map<String, List<Object>>> filters = new ArrayList<>(4);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        for (FilterColumn filterColumn : commonFilterColumns) {
            String srcFieldKey = filterColumn.getFilterField().getSrcFieldKey();
            if (StringUtils.isNotEmpty(srcFieldKey)){
                String customParam = (String) listView.getFormShowParameter().getCustomParam(srcFieldKey);
                if (StringUtils.isNotEmpty(customParam)){
                    Map<String, List<Object>> filter = new HashMap<>();
                    List<Object> l1 = new ArrayList<>();
                    l1.add(String.format("%s.id",srcFieldKey));
                    filter.put("FieldName",l1);
                    List<Object> l2 = new ArrayList<>();
                    l2.add(customParam);
                    filter.put("Value",l2);
                    filter.put("Compare",new ArrayList<>(0));
                    filters.add(filter);
                }
            }
        }
        FilterKeyValueCollections fastFilter = new FilterKeyValueCollections("fastfilter",null);
        FilterKeyValueCollections customFilter = new FilterKeyValueCollections("customfilter",filters);
        FilterContainer filterContainer = (FilterContainer)this.getControl("filtercontainerap");
        // The built entries are stored as cached values of the container "filtercontainerap",
        // together with an empty fast filter.
        filterContainer.setCachedFilterValues(new FilterContainerFilterValues(fastFilter, customFilter));
        ControlFilters controlFilters = listView.getControlFilters();
        // Marks the data-check path so filterContainerInit prefers the passed model id over the
        // first combo item.
        this.getPageCache().put("useDefaultValue", "true");
        return controlFilters;
    }
    /**
     * Supplies the extra model condition that both branches of filterContainerInit add to the
     * model combo query.
     */
    public QFilter getModelQFilters(){
        return PARuleHelper.getAnalysisPeriodFilter();
    }
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);



        String fieldName = args.getFieldName();
        // An id-based model lookup is narrowed to the first filtered system id, enabled models,
        // and the analysis period filter. With no system filtered, nothing is added.
        if ("analysismodel.id".equals(fieldName)) {
            ControlFilters controlFilters = ((IListView)this.getView()).getControlFilters();
            List<Object> anaSys = controlFilters == null ? null : controlFilters.getFilter("analysissystem.id");
            if (anaSys != null && anaSys.isEmpty() == false) {
                args.getQfilters().add(new QFilter("analysis_system", "=", Long.parseLong(anaSys.get(0).toString())).and(enableFilter).and(PARuleHelper.getAnalysisPeriodFilter()));
            }//查询模型
        } else if ("analysismodel.name".equals(fieldName)) {
            // Name-based lookup filters by the selected system name; with no system name selected,
            // no extra filter is added.
            ControlFilters controlFilters = ((IListView)this.getView()).getControlFilters();
            List<Object> anaSys = controlFilters == null ? null : controlFilters.getFilter("analysissystem.name");
            if (anaSys == null || anaSys.isEmpty()) {
                return;
            }
            QFilter qFilter= new QFilter("name", "=",anaSys.get(0));
            qFilter=qFilter.and(enableFilter);
            // Several enabled systems can share a name; the ids of all of them are collected, so
            // models of any of them are offered.
            DynamicObjectCollection anaSystem = QueryServiceHelper.query("pa_anasystemsetting","id" , qFilter.toArray());

            Set<Object> idSet = new HashSet<>(anaSystem.size());
            for (DynamicObject dyo : anaSystem) {
                idSet.add(dyo.get("id"));
            }
            // If no system matched the name, idSet is empty and the "in" filter is built from an
            // empty set.
            qFilter = new QFilter("analysis_system", "in", idSet);
            qFilter=qFilter.and(enableFilter);
            qFilter=qFilter.and(PARuleHelper.getAnalysisPeriodFilter());
            args.getQfilters().add(qFilter);
        }

    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // Defaults are passed only when a bill is opened in add-new status; opening existing bills
        // is unaffected.
        if(BillOperationStatus.ADDNEW == e.getParameter().getBillStatus()) {
            String orgId = null;
            String anaSysId = null;
            String anaModelId = null;

            BillShowParameter showParam = e.getParameter();
            ControlFilters controlFilters = ((IListView)this.getView()).getControlFilters();
            List<Object> orgIdList = controlFilters.getFilter("useorg.id");
            List<Object> anaSysIdList = controlFilters.getFilter("analysissystem.id");
            List<Object> anaModelIdList = controlFilters.getFilter("analysismodel.id");


            // The org id filter wins. Otherwise the first org whose name equals the filtered name
            // is used.
            if (orgIdList != null && !orgIdList.isEmpty()) {
                orgId = orgIdList.get(0).toString();
            } else {
                List<Object> orgNameList = controlFilters.getFilter("useorg.name");
                if (orgNameList != null && !orgNameList.isEmpty()) {
                    DynamicObjectCollection org = QueryServiceHelper.query("bos_org", "id", new QFilter[]{new QFilter("name", "=", orgNameList.get(0).toString())});
                    if (org.isEmpty() == false) {
                        orgId = org.get(0).get("id").toString();
                    }
                }
            }
            // If the list filters yield no org, the bill parameter's own "useorgId" is kept. This
            // is the same key written at the end of this method.
            if (orgId == null){
                Map<String, Object> customParams = e.getParameter().getCustomParams();
                orgId = (String)customParams.get("useorgId");
            }

            // The system is resolved like the org: by id first, else the first enabled system with
            // the filtered name.
            if (anaSysIdList != null && !anaSysIdList.isEmpty()) {
                anaSysId = anaSysIdList.get(0).toString();
            } else {
                List<Object> anaSysNameList = controlFilters.getFilter("analysissystem.name");
                if (anaSysNameList != null && !anaSysNameList.isEmpty()) {
                    DynamicObjectCollection anaSys = QueryServiceHelper.query("pa_anasystemsetting", "id", new QFilter[]{new QFilter("name", "=", anaSysNameList.get(0).toString()).and(enableFilter)});
                    if (anaSys.isEmpty() == false) {
                        anaSysId = anaSys.get(0).get("id").toString();
                    }
                }
            }
            // The model is resolved the same way, against enabled analysis models.
            if (anaModelIdList != null && !anaModelIdList.isEmpty()) {
                anaModelId = anaModelIdList.get(0).toString();
            } else {
                List<Object> anaModelNameList = controlFilters.getFilter("analysismodel.name");
                if (anaModelNameList != null && !anaModelNameList.isEmpty()) {
                    DynamicObjectCollection anaModel = QueryServiceHelper.query("pa_analysismodel", "id", new QFilter[]{new QFilter("name", "=", anaModelNameList.get(0).toString()).and(enableFilter)});
                    if (anaModel.isEmpty() == false){
                        anaModelId = anaModel.get(0).get("id").toString();
                    }
                }
            }

            //需要主动把key置空
            showParam.setCustomParam("customParamOrgId", orgId);
            showParam.setCustomParam("customParamAnaSysId", anaSysId);
            showParam.setCustomParam("customParamAnaModelId", anaModelId);
            // The resolved org is also written back under "useorgId", overwriting whatever the
            // caller passed in.
            showParam.setCustomParam("useorgId", orgId);

        }
    }


}
