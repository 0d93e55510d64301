/*
 * Helpers for performance-analysis form plugins that resolve, from an analysis model's
 * dimension_entry rows, the pa_dimension record for a required-dimension code and then derive from
 * it the base-data entity id, a query filter, a select-column list and the dimension type.
 * getDimension is the common step: getBaseEntityId, getBaseQFilter and
 * getDimensionTypeEnumByModelAndDim build on it, and getBaseEntityColumn and
 * setItemClassTypeEntityId build on getBaseEntityId. Other methods fill a form's analysis system
 * and model from show parameters or defaults, switch between period and date-range inputs,
 * batch-load base data and hand period checks to PeriodServiceHelper. The only shared state is the
 * static enable filter.
 */
package kd.fi.pa.formplugin.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.helper.EntityMetaHelper;
import kd.fi.pa.helper.PAExecutorHelper;
import kd.fi.pa.helper.PARuleHelper;
import kd.fi.pa.servicehelper.PeriodServiceHelper;

public class FormPluginUtil {

    /**
     * Matches records whose enable flag is "1"; the single static instance is reused in every
     * analysis-system and analysis-model query of processDefaultSysAndModel.
     */
    private static final QFilter enableFilter  = new QFilter("enable", "=", "1");// 设置启用条件

    /**
     * 根据分析模型和必填维度获取对应的维度
     * @param anaModel
     * @param necessityDim
     * @return
     */
    public static DynamicObject getDimension(DynamicObject anaModel, String necessityDim) {
        // A null model or code returns null before any lookup; otherwise the first dimension_entry
        // row whose necessity_dim equals the code supplies the dimension_id to load from cache.
        if (anaModel == null || necessityDim == null) {
            return null;
        }
        DynamicObjectCollection dimEntryCol = anaModel.getDynamicObjectCollection("dimension_entry");
        // Stays 0 when no row matches, so in that case id 0 is what gets looked up.
        long dimId = 0;
        for (DynamicObject dyo : dimEntryCol) {
            if (necessityDim.equals(dyo.getString("necessity_dim"))) {
                dimId = dyo.getLong("dimension_id");
                break;
            }
        }
        return BusinessDataServiceHelper.loadSingleFromCache(dimId, "pa_dimension");
    }

    /**
     * 根据分析模型和必填维度获取对应字段的基础资料实体标识
     * @param anaModel
     * @param necessityDim
     * @return
     */
    public static String getBaseEntityId(DynamicObject anaModel, String necessityDim) {
        if (anaModel == null || necessityDim == null) {
            return null;
        }
        DynamicObject dimension = getDimension(anaModel, necessityDim);
        if (dimension == null) {
            return null;
        }
        // DATABASE and PERIOD give the number of their dimensionsource record, e.g. a period
        // dimension sourced from bd_period returns "bd_period"; ASSISTANTDATA gives the fixed
        // assistant-data detail entity; any other type gives an empty string, which
        // setItemClassTypeEntityId treats as blank.
        DimensionTypeEnum dimType = DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));
        switch (dimType) {
            case DATABASE:
            case PERIOD:// 会计期间实质也是基础资料实体数据
                return dimension.getDynamicObject("dimensionsource").getString("number");
            case ASSISTANTDATA:
                return "bos_assistantdata_detail";
            default:
                return "";
        }
    }

    /**
     * 根据分析模型和必填维度获取对应的维度类型
     *
     * @param anaModel
     * @param necessityDim
     * @return
     */
    public static DimensionTypeEnum getDimensionTypeEnumByModelAndDim(DynamicObject anaModel, String necessityDim) {
        // Falls back to NOTHING when getDimension returns null, so processDateDim's switch still
        // has a value to branch on.
        DynamicObject dimension = getDimension(anaModel, necessityDim);
        if (dimension == null) {
            return DimensionTypeEnum.NOTHING;
        }
        return DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));
    }

    /**
     * 根据维度获取对应字段的基础资料实体标识
     * @param dimension
     * @return
     */
    public static String getBaseEntityIdByDimension(DynamicObject dimension) {
        if (dimension == null) {
            return null;
        }
        // Only DATABASE uses the dimensionsource number here; PERIOD and every other type map to
        // the assistant-data detail entity, unlike getBaseEntityId.
        DimensionTypeEnum dimType = DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));

        return DimensionTypeEnum.DATABASE == dimType ? dimension.getDynamicObject("dimensionsource").getString("number")
                : "bos_assistantdata_detail";
    }

    /**
     * 根据分析模型和维度获取基础资料查询的过滤条件
     *
     * @param anaModel
     * @param necessityDim
     * @return
     */
    public static QFilter getBaseQFilter(DynamicObject anaModel, String necessityDim) {
        // Starts from the always-true filter 1=1, which is returned unchanged for null arguments,
        // a missing dimension, a DATABASE dimension with an empty typefield, and any type other
        // than DATABASE or ASSISTANTDATA.
        QFilter qFilter = QFilter.of("1=1");
        if (anaModel == null || necessityDim == null) {
            return qFilter;
        }
        DynamicObject dimension = getDimension(anaModel, necessityDim);
        if (dimension == null) {
            return qFilter;
        }
        DimensionTypeEnum dimType = DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));
        if (DimensionTypeEnum.DATABASE == dimType) {
            // For base data, keeps rows whose typefield column equals the dimension's group_id,
            // e.g. typefield "group" with group id 42 gives group = 42.
            String typeField = dimension.getString("typefield");
            Object groupId = dimension.get("group_id");
            if (StringUtils.isNotEmpty(typeField)) {
                qFilter = new QFilter(typeField, "=", groupId);
            }
        } else if (DimensionTypeEnum.ASSISTANTDATA == dimType) {
            // Assistant data is filtered on its group column against the dimension's
            // assistantsource_id.
            Object groupId = dimension.get("assistantsource_id");
            qFilter = new QFilter("group", "=", groupId);
        }
        return qFilter;

    }

    /**
     * 获取基础资料的字段名
     * @param anaModel
     * @param necessityDim
     * @return
     */
    public static String getBaseEntityColumn(DynamicObject anaModel, String necessityDim) {
        if (anaModel == null) {
            return null;
        }
        // Builds a comma-separated select list from the shownumber of each field of the base
        // entity and appends id when it is absent, so ["number","name"] becomes "number,name,id".
        String baseEntityId = getBaseEntityId(anaModel, necessityDim);
        IDataEntityType dt = EntityMetadataCache.getDataEntityType(baseEntityId);
        List<Map<String, String>> columns = EntityMetaHelper.parseEntryeEtityFields(dt, null, null);
        List<String> columnList = new ArrayList<>(columns.size());
        for (Map<String, String> map : columns) {
            columnList.add(map.get("shownumber"));
        }
        if (!columnList.contains("id")) {
            columnList.add("id");
        }
        return String.join(",", columnList);
    }

    /**
     * 设置属性输入框
     * @param baseEntityIdSet 基础资料实体标识集合
     * @param anaModel 分析模型
     * @param necessityDim 必填维度
     * @param itemClassKey 属性输入框key
     * @param model DataModel
     * @param view IFormView
     */
    public static void setItemClassTypeEntityId(Set<String> baseEntityIdSet, DynamicObject anaModel, String necessityDim,
                                                String itemClassKey, IDataModel model, IFormView view) {
        // Needs a model and a non-blank base entity id; otherwise the control and model are left
        // untouched.
        if (anaModel == null) {
            return;
        }
        String baseEntityId = getBaseEntityId(anaModel, necessityDim);
        if (StringUtils.isBlank(baseEntityId)) {
            return;
        }
        // Each entity id in the set becomes a combo item whose id and value are that id and whose
        // caption is the entity's display name; item order follows the set's iteration order.
        ItemClassTypeEdit itemClassTypeEdit = view.getControl(itemClassKey);
        ItemClassTypeProp itemClassTypeProp = (ItemClassTypeProp) itemClassTypeEdit.getProperty();
        List<ComboItem> items = new ArrayList<>(baseEntityIdSet.size() + 1);
        for (String entityId : baseEntityIdSet) {
            ComboItem comboItem = new ComboItem();
            comboItem.setId(entityId);
            comboItem.setValue(entityId);
            comboItem.setCaption(EntityMetadataCache.getDataEntityType(entityId).getDisplayName());
            items.add(comboItem);
        }
        // Items and item type are set on the control before the model value, which selects the
        // entity resolved for the required dimension.
        itemClassTypeEdit.setComboItems(items);
        itemClassTypeProp.setItemType(EntityMetadataCache.getDataEntityType(baseEntityId));
        model.setValue(itemClassKey, baseEntityId);
    }

    /**
     * 对参数中的分析系统和默认分析模型进行数据加载,优先取参数中的值，参数中没有则加载默认值
     * @param model IDataModel
     * @param view IFormView
     */
    public static void processDefaultSysAndModel(IDataModel model, IFormView view) {
        // When present, customParamAnaSysId and customParamAnaModelId must be numeric strings,
        // since they are cast to String and parsed to long.
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        Object anaSysId = customParams.get("customParamAnaSysId");
        Object anaModelId = customParams.get("customParamAnaModelId");
        // With a system parameter, the system is set first; the requested model is kept only if it
        // belongs to that system, is enabled and passes the analysis-period filter, otherwise the
        // system's first qualifying model by number is used, and if none qualifies the model field
        // is not set.
        if (anaSysId != null) {
            model.setValue("analysissystem", anaSysId);
            if (anaModelId != null) {
                DynamicObjectCollection anaModel = QueryServiceHelper.query("pa_analysismodel", "id",
                        new QFilter[]{
                                new QFilter("analysis_system", "=", Long.parseLong((String) anaSysId))
                                        .and(enableFilter)
                                        .and("id", "=", Long.parseLong((String) anaModelId))
                                        .and(PARuleHelper.getAnalysisPeriodFilter())}, "number", 1);
                if (anaModel != null && !anaModel.isEmpty()) {
                    model.setValue("analysismodel", Long.parseLong((String) anaModelId));
                } else {
                    // The requested model failed those checks, so fall back to the first
                    // qualifying model ordered by number.
                    anaModel = QueryServiceHelper.query("pa_analysismodel", "id",
                            new QFilter[]{
                                    new QFilter("analysis_system", "=", Long.parseLong((String) anaSysId))
                                            .and(enableFilter)
                                            .and(PARuleHelper.getAnalysisPeriodFilter())}, "number", 1);
                    if (anaModel != null && !anaModel.isEmpty()) {
                        model.setValue("analysismodel", anaModel.get(0).get("id"));
                    }
                }
            } else {
                // No model parameter: take the first qualifying model of the given system ordered
                // by number.
                DynamicObjectCollection anaModel = QueryServiceHelper.query("pa_analysismodel", "id",
                        new QFilter[]{
                                new QFilter("analysis_system", "=", Long.parseLong((String) anaSysId))
                                        .and(enableFilter)
                                        .and(PARuleHelper.getAnalysisPeriodFilter())}, "number", 1);
                if (anaModel != null && !anaModel.isEmpty()) {
                    model.setValue("analysismodel", anaModel.get(0).get("id"));
                }
            }

        } else {
            // 加载默认的分析系统与分析模型
            DynamicObjectCollection anaSystem = QueryServiceHelper.query("pa_anasystemsetting", "id", enableFilter.toArray(),
                    "number", 1);
            // With no enabled analysis system setting at all, neither field is set.
            if (anaSystem == null || anaSystem.isEmpty()) {
                return;
            }
            // The first enabled system by number supplies the system value, and that system's
            // first qualifying model by number, if any, supplies the model.
            DynamicObjectCollection anaModel = QueryServiceHelper.query("pa_analysismodel", "id",
                    new QFilter[]{new QFilter("analysis_system", "=", anaSystem.get(0).get("id")).and(enableFilter)
                            .and(PARuleHelper.getAnalysisPeriodFilter())},
                    "number", 1);
            model.setValue("analysissystem", anaSystem.get(0).get("id"));
            if (anaModel != null && !anaModel.isEmpty()) {
                model.setValue("analysismodel", anaModel.get(0).get("id"));
            }
        }
    }

    /**
     * 加载基础实体数据
     *
     * @param periodIdMap key为基础资料实体，value为待加载的id集合
     * @return key为基础资料实体，value为对应的DynamicObject对象
     */
    public static Map<String, Map<Object, DynamicObject>> getBaseEntityDataMap(Map<String, Set<Object>> periodIdMap) {
        // Only entities with a non-empty id set appear in the result, each mapped to what
        // loadFromCache returns; e.g. {bd_period:[1,2], pa_analysisperiod:[]} yields a map with
        // the bd_period key alone.
        Map<String, Map<Object, DynamicObject>> periodMap = new HashMap<>(periodIdMap.size());
        periodIdMap.forEach((k, v) -> {
            if (!v.isEmpty()) {
                periodMap.put(k, BusinessDataServiceHelper.loadFromCache(v.toArray(), k));
            }
        });
        return periodMap;
    }


    /**
     * 是否存在
     * @param entityName
     * @param qFilters
     * @return
     */
    public static boolean exists(String entityName, QFilter[] qFilters) {
        // Plain delegate to QueryServiceHelper.exists with the same entity name and filters.
        return QueryServiceHelper.exists(entityName, qFilters);
    }

    /**
     * 根据分析模型，是否启用期间或者日期
     *
     * @param plugin AbstractFormPlugin
     * @param analysisModelObj 分析模型
     */
    public static boolean processDateDim(AbstractFormPlugin plugin, DynamicObject analysisModelObj) {
        // Reads the type of the model's PERIOD required dimension: DATE clears startperiod and
        // returns true; any other type, including NOTHING when the model has no such dimension,
        // clears range_startdate and range_enddate and returns false.
        IFormView view = plugin.getView();
        IDataModel model = view.getModel();

        DimensionTypeEnum dimType = FormPluginUtil.getDimensionTypeEnumByModelAndDim(
                analysisModelObj, DimensionNecessityEnum.PERIOD.getCode());
        BasedataEdit startPeriodEdit = view.getControl("startperiod");
        FieldEdit dataRangeEdit = view.getControl("daterange");
        boolean isDataTime = true;
        switch (dimType) {
            case DATE:
                model.setValue("startperiod", "");
                break;
            default:
                isDataTime = false;
                model.setValue("range_startdate", "");
                model.setValue("range_enddate", "");
        }

        // Visibility and must-input are always set as an opposite pair, so exactly one of
        // daterange and startperiod is shown and required.
        view.setVisible(isDataTime, new String[]{"daterange"});
        view.setVisible(!isDataTime, new String[]{"startperiod"});
        dataRangeEdit.setMustInput(isDataTime);
        startPeriodEdit.setMustInput(!isDataTime);
        return isDataTime;
    }

    public static boolean validatePeriodStatus(Long analysisModelId, Long orgId, Long periodId ) {
        // Wraps the single org and period in singleton sets and defers to the batch overload.
        return FormPluginUtil.validatePeriodStatus(analysisModelId, Collections.singleton(orgId),
                Collections.singleton(periodId));
    }

    /**
     * 校验分析模型是否包含期间维度，并且是否是期间维度
     * @param analysisModelId
     * @return
     */
    public static boolean validatePrePeriodStatus(long analysisModelId) {
        // Resolves the model's PERIOD base entity through PAExecutorHelper and returns true only
        // for bd_period or pa_analysisperiod; any other id, null included, gives false.
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");
        String entityId  = PAExecutorHelper.getBaseEntityId(model, DimensionNecessityEnum.PERIOD.getCode());
        List<String> entityArr = Arrays.asList("bd_period", "pa_analysisperiod");
        return entityArr.contains(entityId);
    }


    public static boolean validatePeriodStatus(Long analysisModelId, Set<Long> orgIds, Set<Long> periodId) {
        // Passes all org and period ids to PeriodServiceHelper.batchCheckPeriod in one call and
        // returns its result unchanged.
        return PeriodServiceHelper.batchCheckPeriod(analysisModelId, orgIds, periodId);
    }
}
