/*
 * Drives the execution-log list's cascading filters, where analysis system narrows analysis model
 * and model narrows period, and fills in period data for the rows shown. filterContainerInit
 * builds the system, model and period options, either from custom params on first load or from the
 * current control filters later. It stores the chosen model id in the page cache under
 * "modelComboItem", which the period F7 handler reads back. filterContainerSearchClick drops any
 * period condition once system or model changes. beforePackageData loads period objects whose base
 * entity is not bd_period, and beforeDoOperation checks org rights before "modify".
 */
package kd.fi.pa.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.formplugin.util.FormPluginUtil;
import kd.fi.pa.formplugin.util.PAExecutionLogPluginUtils;
import kd.fi.pa.helper.PARuleHelper;
import kd.fi.pa.utils.FilterColumnUtil;

import org.apache.commons.lang3.StringUtils;

public class ExecutionLogListPlugin extends AbstractListPlugin {

    /**
     * Used only by beforeDoOperation, to record a failed permission check.
     */
    private static final Log logger = LogFactory.getLog(ExecutionLogListPlugin.class);
    /**
     * 启用状态
     */
    private static final QFilter enableFilter = new QFilter("enable", "=", "1");

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
        // The helper gets the field name of the common filter just changed, or an empty string
        // when there is no common filter map; the map is expected to carry a "FieldName" list
        // whose first element is that name.
        PARuleHelper.processFilterItemSelectedByDefault(args, this.getPageCache(),
                currentCommonFilter == null ? "" : currentCommonFilter.get("FieldName").get(0).toString(),
                "analysis_system.id", "analysis_model.id");
        if (currentCommonFilter != null) {
            String fieldName = currentCommonFilter.get("FieldName").get(0).toString();
            // Only a change of system or model resets the period, since the old period may not
            // belong to the new model.
            if ("analysis_model.id".equals(fieldName) || "analysis_system.id".equals(fieldName)) {
                // 变更系统和模型后，清空周期
                List<Map<String, List<Object>>> customfilter = (List<Map<String, List<Object>>>) args
                        .getFilterValues().get("customfilter");
                if (!CollectionUtils.isEmpty(customfilter)) {
                    // 如果周期存在于 customfilter，这里把它删除掉
                    customfilter.removeIf(t -> t.get("FieldName").get(0).equals("startperiod.id"));
                }
            }
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // Compare-type choices are narrowed for system and model name so those common filters
        // default to "equals".
        super.filterContainerInit(args);
        // 常用筛选的“比较类型“，默认“等于”
        FilterColumnUtil.hideCompareType(args.getSchemeFilterColumns()
                , Arrays.asList(new String[]{"analysis_system.name"
                        , "analysis_model.name"})
                , FilterColumnUtil::excludeEqualCompareType);
        IListView listView = (IListView) this.getView();
        IPageCache cache = this.getPageCache();
        // Clears the cached model first so a model from an earlier init cannot feed the period F7;
        // it is set again only when the model filter is a CommonFilterColumn.
        cache.put("modelComboItem", null);
        ControlFilters controlFilters = listView.getControlFilters();
        FormShowParameter fsp = listView.getFormShowParameter();
        FilterColumn systemFilter = args.getFilterColumn("analysis_system.name");
        FilterColumn modelFilter = args.getFilterColumn("analysis_model.name");
        FilterColumn periodFilter = args.getFilterColumn("startperiod.name");
        // 首次加载
        if (controlFilters == null) {
            List<ComboItem> systemComboItem = PARuleHelper.getComboItems("pa_anasystemsetting", enableFilter);
            // With no enabled system, model and period get empty options and init stops; the
            // system filter is left without options.
            if (systemComboItem.isEmpty()) {
                PARuleHelper.setComboItems(modelFilter, PARuleHelper.getEmptyComboItems());
                PARuleHelper.setComboItems(periodFilter, PARuleHelper.getEmptyComboItems());
                return;
            }
            Object orgValue = fsp.getCustomParam("org_field");
            Object analysisSystem = fsp.getCustomParam("analysis_system");
            Object analysisModel = fsp.getCustomParam("analysis_model");
            Object period = fsp.getCustomParam("startperiod");
            // A custom param equal to 0 counts as absent; e.g. analysis_system = 0 becomes null,
            // so the first system option is used as default.
            orgValue = Objects.equals(0, orgValue) ? null : orgValue;
            analysisSystem = Objects.equals(0, analysisSystem) ? null : analysisSystem;
            analysisModel = Objects.equals(0, analysisModel) ? null : analysisModel;
            period = Objects.equals(0, period) ? null : period;
            FilterColumn orgFilterColumn = args.getFilterColumn("org_field.name");
            orgFilterColumn.setDefaultValue(orgValue != null ? String.valueOf(orgValue) : null);
            PARuleHelper.setComboItems(systemFilter, systemComboItem);
            // Example: no analysis_system param and a first system option with value "100" gives
            // systemIdStr "100", which becomes the default.
            String systemIdStr = analysisSystem != null ? String.valueOf(analysisSystem) : systemComboItem.get(0).getValue();
            systemFilter.setDefaultValue(systemIdStr);
            if (StringUtils.isBlank(systemIdStr)) {
                PARuleHelper.setComboItems(modelFilter, PARuleHelper.getEmptyComboItems());
                modelFilter.setDefaultValue(null);
                PARuleHelper.setComboItems(periodFilter, PARuleHelper.getEmptyComboItems());
                periodFilter.setDefaultValue(null);
            } else {
                // setModelBySystemId returns null when there is no model option or the filter is
                // not a CommonFilterColumn; the period is then loaded for id 0.
                String model = setModelBySystemId(modelFilter, Long.valueOf(systemIdStr));
                setPeriodByModel(args, model == null ? 0 : Long.parseLong(model));
            }
            // A model passed by the caller overrides the default chosen above; model options are
            // rebuilt here without the date-time filter that setModelBySystemId applies.
            if (analysisModel != null) {
                QFilter modelQFilter = new QFilter("analysis_system", "=", Long.parseLong(systemIdStr))
                        .and(enableFilter).and(PARuleHelper.getAnalysisPeriodFilter());
                List<ComboItem> modelComboItems = PARuleHelper.getComboItems("pa_analysismodel", modelQFilter);
                PARuleHelper.setComboItems(modelFilter, modelComboItems);
                // 手动设置模型的值，并放到pagecache中
                String analysisModelStr = analysisModel.toString();
                modelFilter.setDefaultValue(analysisModelStr);
                if (modelFilter instanceof CommonFilterColumn) {
                    cache.put("modelComboItem", analysisModelStr);
                }
                // Periods are reloaded for the passed model only when the system has at least one
                // model option; a passed period then becomes the default.
                if (!modelComboItems.isEmpty()) {
                    DynamicObject analysisModelObj = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(analysisModelStr), "pa_analysismodel");
                    String periodEntity = FormPluginUtil.getBaseEntityId(analysisModelObj, DimensionNecessityEnum.PERIOD.getCode());
                    // A model with no period base entity has no period to filter on, so the period
                    // column is removed and init ends.
                    if (StringUtils.isBlank(periodEntity)) {
                        removeFilterColumns(args, "startperiod.name");
                        return;
                    }
                    QFilter periodQFilter = FormPluginUtil.getBaseQFilter(analysisModelObj, DimensionNecessityEnum.PERIOD.getCode());
                    List<ComboItem> periodComboItems = PARuleHelper.getComboItems(periodEntity, periodQFilter, "id,name", "number");
                    PARuleHelper.setComboItems(periodFilter, periodComboItems);
                    if (period != null) {
                        periodFilter.setDefaultValue(period.toString());
                    }
                }
            }
        } else {
            List<ComboItem> systemComboItem = PARuleHelper.getComboItems("pa_anasystemsetting", enableFilter);
            if (systemComboItem.isEmpty()) {
                PARuleHelper.setComboItems(modelFilter, PARuleHelper.getEmptyComboItems());
                PARuleHelper.setComboItems(periodFilter, PARuleHelper.getEmptyComboItems());
                return;
            }
            PARuleHelper.setComboItems(systemFilter, systemComboItem);
            // Only the first selected system id is used.
            List<Object> systemList = controlFilters.getFilter("analysis_system.id");
            Long currentModelId = 0L;
            if (systemList != null && !systemList.isEmpty()) {
                Long systemId = convertObjToLong(systemList.get(0));
                QFilter modelQFilter = new QFilter("analysis_system", "=", systemId)
                        .and(enableFilter).and(PARuleHelper.getAnalysisPeriodFilter());
                List<ComboItem> systemComboItems = PARuleHelper.getComboItems("pa_analysismodel", modelQFilter);
                PARuleHelper.setComboItems(modelFilter, systemComboItems);
                // 控制过滤筛选中模型值
                if (modelFilter instanceof CommonFilterColumn) {
                    List<Object> anaModel = controlFilters.getFilter("analysis_model.id");
                    if (anaModel != null && !anaModel.isEmpty()) {
                        Long anaModelPk = Long.parseLong(anaModel.get(0).toString());
                        DynamicObject anaModelDyn = QueryServiceHelper.queryOne("pa_analysismodel", "analysis_system"
                                , new QFilter[]{new QFilter("id", "=", anaModelPk)});
                        long systemIdOfModel = anaModelDyn.getLong("analysis_system");
                        // A selected model from a different system means the system was changed,
                        // so the first model of the new system is used instead; e.g. no model
                        // options gives null, convertObjToLong returns 0 and the cache holds "0".
                        if (systemId.compareTo(systemIdOfModel) != 0) {
                            String currentModelValue = CollectionUtils.isEmpty(systemComboItems)
                                    ? null : systemComboItems.get(0).getValue();
                            modelFilter.setDefaultValue(currentModelValue);
                            currentModelId = convertObjToLong(currentModelValue);
                        } else {
                            currentModelId = anaModelPk;
                        }
                        cache.put("modelComboItem", currentModelId.toString());
                    } else {
                        // No model selected yet: default to the first model option of the system,
                        // or 0 when there is none.
                        String currentModelValue = CollectionUtils.isEmpty(systemComboItems)
                                ? null : systemComboItems.get(0).getValue();
                        modelFilter.setDefaultValue(currentModelValue);
                        currentModelId = convertObjToLong(currentModelValue);
                        cache.put("modelComboItem", currentModelId.toString());
                    }
                }
            } else {
                // No system selected leaves nothing to cascade from, so model and period are
                // cleared.
                PARuleHelper.setComboItems(modelFilter, PARuleHelper.getEmptyComboItems());
                modelFilter.setDefaultValue(null);
                PARuleHelper.setComboItems(periodFilter, PARuleHelper.getEmptyComboItems());
                periodFilter.setDefaultValue(null);
            }
            // A non-zero id means a model was chosen above; its period base entity and filter
            // define the period options.
            if (currentModelId.compareTo(0L) != 0) {
                DynamicObject modelObj = BusinessDataServiceHelper.loadSingleFromCache(currentModelId,
                        "pa_analysismodel");
                String periodEntity = FormPluginUtil.getBaseEntityId(modelObj, DimensionNecessityEnum.PERIOD.getCode());
                if (StringUtils.isBlank(periodEntity)) {
                    removeFilterColumns(args, "startperiod.name");
                    return;
                }
                QFilter periodQFilter = FormPluginUtil.getBaseQFilter(modelObj, DimensionNecessityEnum.PERIOD.getCode());
                List<ComboItem> periodComboItems = PARuleHelper.getComboItems(periodEntity, periodQFilter, "id,name", "number");
                PARuleHelper.setComboItems(periodFilter, periodComboItems);
            } else {
                PARuleHelper.setComboItems(periodFilter, PARuleHelper.getEmptyComboItems());
                periodFilter.setDefaultValue(null);
            }
        }
    }

    /**
     * Strings are parsed (a non-numeric string throws NumberFormatException) and Longs are
     * returned as they are; null or any other type, Integer included, gives 0.
     */
    private Long convertObjToLong(Object obj) {
        Long longId = 0L;
        if (obj instanceof String) {
            longId = Long.parseLong(obj.toString());
        } else if (obj instanceof Long) {
            longId = (Long) obj;
        }
        return longId;
    }

    /**
     * 设置模型字段默认值
     */
    private String setModelBySystemId(FilterColumn modelFilter, Long system) {
        QFilter qFilter = new QFilter("analysis_system", "=", system).and(enableFilter)
                .and(PARuleHelper.getAnalysisPeriodFilter()).and(PARuleHelper.getDateTimeFilterInModel());
        List<ComboItem> modelComboItems = PARuleHelper.getComboItems("pa_analysismodel", qFilter);
        PARuleHelper.setComboItems(modelFilter, modelComboItems);
        if (modelFilter instanceof CommonFilterColumn) {
            String defaultModel = !modelComboItems.isEmpty() ? modelComboItems.get(0).getValue() : null;
            modelFilter.setDefaultValue(defaultModel);
            return defaultModel;
        }
        return null;
    }

    /**
     * 设置周期字段下拉项
     */
    private void setPeriodByModel(FilterContainerInitArgs args, Long model) {
        FilterColumn periodFilter = args.getFilterColumn("startperiod.name");
        DynamicObject modelObj = BusinessDataServiceHelper.loadSingleFromCache(model,
                "pa_analysismodel");
        String periodEntity = FormPluginUtil.getBaseEntityId(modelObj, DimensionNecessityEnum.PERIOD.getCode());
        if (StringUtils.isBlank(periodEntity)) {
            removeFilterColumns(args, "startperiod.name");
            return;
        }
        QFilter periodQFilter = FormPluginUtil.getBaseQFilter(modelObj, DimensionNecessityEnum.PERIOD.getCode());
        List<ComboItem> periodComboItems = PARuleHelper.getComboItems(periodEntity, periodQFilter, "id,name", "number");
        PARuleHelper.setComboItems(periodFilter, periodComboItems);
    }

    /**
     * The column is removed from both common and scheme filter lists, so it is shown in neither.
     */
    private void removeFilterColumns(FilterContainerInitArgs args, String fieldName) {
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        commonFilterColumns.removeIf(p -> fieldName.equals(p.getFieldName()));
        List<FilterColumn> schemeFilterColumns = args.getSchemeFilterColumns();
        schemeFilterColumns.removeIf(p -> fieldName.equals(p.getFieldName()));
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        IFormView view = this.getView();
        String fieldName = args.getFieldName();
        ControlFilters controlFilters = ((IListView) this.getView()).getControlFilters();
        List<QFilter> qFilters = args.getQfilters();
        switch (fieldName) {
            case "analysis_model.id":
                // When selecting by id, only enabled models of the first chosen system are listed.
                List<Object> anaSysList = controlFilters == null ? null : controlFilters.getFilter("analysis_system.id");
                if (anaSysList == null || anaSysList.isEmpty()) {
                    view.showTipNotification(ResManager.loadKDString("请选择分析体系。", "ExecutionLogListPlugin_0", "fi-pa-formplugin", new Object[0]));
                    args.setCancel(true);
                } else {
                    qFilters.add(new QFilter("analysis_system", "="
                            , Long.parseLong(anaSysList.get(0).toString())).and(enableFilter).and(PARuleHelper.getAnalysisPeriodFilter()));
                }
                break;
            case "analysis_model.name":
                // When selecting by name, every enabled system with the chosen name is looked up,
                // because a name may match more than one record; modelIdSet actually holds those
                // system ids.
                anaSysList = controlFilters == null ? null : controlFilters.getFilter("analysis_system.name");
                if (anaSysList == null || anaSysList.isEmpty()) {
                    view.showTipNotification(ResManager.loadKDString("请选择分析体系。", "ExecutionLogListPlugin_0", "fi-pa-formplugin", new Object[0]));
                    args.setCancel(true);
                } else {
                    DynamicObjectCollection anaSystem = QueryServiceHelper.query("pa_anasystemsetting", "id",
                            new QFilter("name", "=", anaSysList.get(0)).and(enableFilter).toArray());
                    Set<Object> modelIdSet = new HashSet<>(anaSystem.size());
                    anaSystem.forEach(dyo -> {
                        modelIdSet.add(dyo.get("id"));
                    });
                    qFilters.add(new QFilter("analysis_system", "in", modelIdSet).and(enableFilter)
                            .and(PARuleHelper.getAnalysisPeriodFilter()));
                }
                break;
            case "startperiod.id":
                IPageCache pageCache = this.getPageCache();
                // Reads the model id cached by filterContainerInit; a blank value means no model
                // was set there.
                String modelStr = pageCache.get("modelComboItem");
                if (StringUtils.isBlank(modelStr)) {
                    view.showTipNotification(ResManager.loadKDString("请选择分析模型。", "ExecutionLogListPlugin_1", "fi-pa-formplugin", new Object[0]));
                    args.setCancel(true);
                } else {
                    DynamicObject analysisModelObj = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(modelStr)
                            , "pa_analysismodel");
                    // The reference entity is switched to the model's period base entity and its
                    // filter is added, with code "1" passed directly.
                    args.setRefEntityId(FormPluginUtil.getBaseEntityId(analysisModelObj, "1"));
                    qFilters.add(FormPluginUtil.getBaseQFilter(analysisModelObj, "1"));
                }
                break;
            case "startperiod.name":
                // The model is found by name, taking the first row queryOne returns; an empty name
                // adds no filter and does not cancel the F7.
                List<Object> analysisModelList = controlFilters.getFilter("analysis_model.name");
                if (analysisModelList != null && !analysisModelList.isEmpty()) {
                    String analysisModelName = analysisModelList.get(0).toString();
                    if (analysisModelName != null && !analysisModelName.isEmpty()) {
                        DynamicObject analysisModelIdObj = QueryServiceHelper.queryOne("pa_analysismodel",
                                "id", new QFilter("name", "=", analysisModelName).toArray());
                        DynamicObject analysisModelObj = BusinessDataServiceHelper.loadSingleFromCache(analysisModelIdObj.getLong("id")
                                , "pa_analysismodel");
                        args.setRefEntityId(FormPluginUtil.getBaseEntityId(analysisModelObj, "1"));
                        qFilters.add(FormPluginUtil.getBaseQFilter(analysisModelObj, "1"));
                    }
                } else {
                    view.showTipNotification(ResManager.loadKDString("请选择分析模型。", "ExecutionLogListPlugin_1", "fi-pa-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Loads one record by primary key through the cache; used by beforePackageData.
     */
    private DynamicObject getDynamicObj(Object pk, String entity) {
        return BusinessDataServiceHelper.loadSingleFromCache(pk, entity);
    }

    /**
     * For each row, finds the period dimension of its analysis model and, unless that dimension's
     * base entity is bd_period, fills an empty startperiod by loading startperiod_id from that
     * entity.
     */
    public void beforePackageData(BeforePackageDataEvent e) {
        DynamicObjectCollection pageData = e.getPageData();
        if (pageData == null || pageData.isEmpty()) {
            return;
        }
        // 获取分析模型中配置的周期维度
        List<Object> dimIdList = new ArrayList<>(pageData.size());
        // Takes the first dimension entry whose necessity code is the period code, and adds
        // exactly one entry per row, null when the model has no such entry.
        for (DynamicObject data : pageData) {
            DynamicObjectCollection dimCol = data.getDynamicObject("analysis_model").getDynamicObjectCollection("dimension_entry");
            Object periodDimId = null;
            for (DynamicObject dyo : dimCol) {
                if (DimensionNecessityEnum.PERIOD.getCode().equals(dyo.getString("necessity_dim"))) {
                    periodDimId = dyo.getLong("dimension_id");
                    break;
                }
            }
            dimIdList.add(periodDimId);
        }
        // Loads the distinct non-null dimensions in one call instead of once per row.
        Map<Object, DynamicObject> dimMap = BusinessDataServiceHelper.loadFromCache(
                dimIdList.stream().filter(Objects::nonNull).distinct().toArray()
                , "pa_dimension");
        int i = 0;
        // Checked once on the first row, so all rows are taken to share that row's type.
        boolean propExist = pageData.get(0).getDynamicObjectType().getProperties().get("startperiod") != null;
        for (DynamicObject data : pageData) {
            // dimIdList holds exactly one entry per row, added in row order, so index i lines up
            // with the row; a model without a period dimension entry gives null and the row is
            // left as it is.
            Object dimId = dimIdList.get(i++);
            if (dimId == null) {
                continue;
            }
            String baseEntityId = FormPluginUtil.getBaseEntityIdByDimension(dimMap.get(dimId));
            // Rows whose period base entity is bd_period are skipped and keep their startperiod as
            // it is.
            if ("bd_period".equals(baseEntityId)) {
                continue;
            }
            // A row is filled only when startperiod is empty and a startperiod_id exists; it is
            // loaded from the dimension's base entity.
            if (propExist && data.get("startperiod") == null) {
                Object periodId = data.get("startperiod_id");
                if (periodId == null) {
                    continue;
                }
                data.set("startperiod", getDynamicObj(periodId, baseEntityId));
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("modify".equals(operateKey)) {

            try {
                long userId = RequestContext.get().getCurrUserId();
                Object executionLogPkId = null;
                // The primary key is passed only when exactly one row is selected; otherwise null
                // goes to hasOrgRight.
                if (args.getListSelectedData().size() == 1) {
                    executionLogPkId = args.getListSelectedData().get(0).getPrimaryKeyValue();
                }
                // The permission item id is passed as written; without the right the operation is
                // cancelled with an error tip.
                if (!PAExecutionLogPluginUtils.hasOrgRight(userId, "47150e89000000ac", executionLogPkId)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("无“执行日志”的“查询”权限，请联系管理员。", "ExecutionLogListPlugin_2"
                            , "fi-pa-formplugin", new Object[0]));
                    args.setCancel(true);
                }
            } catch (Exception e) {
                logger.error("verify user execution log right error", e);
                this.getView().showErrorNotification(ResManager.loadKDString("检查“执行日志”操作权限失败。", "ExecutionLogListPlugin_3"
                        , "fi-pa-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }
}
