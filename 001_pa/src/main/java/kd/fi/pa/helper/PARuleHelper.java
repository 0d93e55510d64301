/*
 * Helper routines for rule forms. They open selection dialogs for dimension values and write the
 * chosen values back to entry rows. They build QFilters for period, organization and account
 * conditions, and they work out step summary switches and cross-organization flags for business
 * rules and rule plans. processInteractiveDisplay picks a dialog by dimension type and passes it
 * to showF7ListView or openDimensionInfoView, each of which sets the caller's callback id on the
 * close callback; processDimensionInfoCloseBack takes such a dialog's JSON result and writes it
 * into the current entry row. The summary-switch path loads a plan, builds one item per step in
 * getRuleStepSummaryItems and then sets row editability in updateRowEnableOfStepItems, while
 * computeRulePlanMultiOrgShare defers to computeRuleMultiOrgShare, which may call
 * computeAllocationMultiOrgShare and so save a computed flag onto an allocation rule.
 */
package kd.fi.pa.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.CoreShowFormHelper;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.pa.dto.BusinessStepSummaryItemDTO;
import kd.fi.pa.enums.BusinessRuleStepTypeEnum;
import kd.fi.pa.enums.DataReviewRuleTypeEnum;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.enums.FilterConditionEnum;
import kd.fi.pa.enums.MultiOrgShareEnum;
import kd.fi.pa.model.anamodel.Dimension;
import kd.fi.pa.model.impl.PAAnalysisModelModel;
import kd.fi.pa.model.impl.PADimensionModel;
import kd.fi.pa.utils.ModelUtil;

/**
 * All members are static and the class keeps no state beyond its constants, so each method works
 * only from its arguments and the data it loads.
 */
public class PARuleHelper {

    private static final Log logger = LogFactory.getLog(PARuleHelper.class);

    private static final String ALGO_KEY = PARuleHelper.class.getName();

    /** 交互展现参数 **/
    private static final String VIEW_LISTF7_BASEDATA = "bos_listf7";
    /**
     * showF7ListView compares formId with this value: when they are equal it opens this
     * assistant-data form itself, and for any other formId it opens the list named by billFormId.
     */
    private static final String VIEW_LISTF7_ASSISTANT = "bos_assistantdata_detail";


    /**
     * dimObject must be a DynamicObject carrying dimensiontype, id and name. A null dimension or
     * type OTHER opens nothing. A multi-select enum dimension opens the dimension info form. A
     * non-empty assistantObj opens assistant data limited to that group. Otherwise a base data
     * type plus a dimension that reloads by id open the base data list, with the caller's filter
     * joined to the dimension's type filter.
     */
    public static void processInteractiveDisplay(AbstractFormPlugin plugIn, Object baseDataObj, Object assistantObj, Object dimObject,
                                                 String number, String fieldNumber, String callBackId, String enumCallBackId, QFilter filter, boolean isMultiSelect, Object[] selectRows) {
        IDataModel model = plugIn.getView().getModel();
        DynamicObject dy = (DynamicObject)dimObject;
        if (dy == null) {
            return;
        }
        DimensionTypeEnum dimensionType = DimensionTypeEnum.getEnum(dy.getString("dimensiontype"));
        if (DimensionTypeEnum.OTHER == dimensionType) return;

        if (DimensionTypeEnum.DENUMS == dimensionType) {
            //多选枚举 用 枚举 维度值选择界面
            DynamicObject entry = model.getEntryRowEntity(number, model.getEntryCurrentRowIndex(number));
            String defaultValue = entry.getString(fieldNumber);
            openDimensionInfoView(plugIn, defaultValue, dy.getLong("id"), dy.getString("name"), enumCallBackId, false);
            return;
        }

        if (!ObjectUtils.isEmpty(assistantObj)) {
            String assType = assistantObj.toString();
            // Only assistant data whose group number equals the string form of assistantObj is
            // listed.
            QFilter assGroup = new QFilter("group.number", "=", assType);

            // The caller's filter may be null, in which case the group filter is used alone;
            // otherwise both must hold.
            if (filter == null) {
                filter = assGroup;
            } else {
                filter = filter.and(assGroup);
            }
            // No caption is passed, so showF7ListView sets a null caption whenever callBackId is
            // non-blank.
            showF7ListView(plugIn, VIEW_LISTF7_ASSISTANT, assType, number, fieldNumber, callBackId, null, filter, isMultiSelect, selectRows);
        } else if (ObjectUtils.isEmpty(baseDataObj) || ObjectUtils.isEmpty(dimObject)) {
            return;
        } else {
            String bdType = baseDataObj.toString();
            Long dimId = ((DynamicObject) dimObject).getLong("id");

            // The dimension is reloaded by id so that PADimensionHelper can derive the base data
            // filter from its full data; if nothing loads, no list is opened.
            DynamicObject dimensionDy = PADimensionHelper.loadDimension(dimId);
            if (!ObjectUtils.isEmpty(dimensionDy)) {
                QFilter baseGroup = PADimensionHelper.getDimensionTypeQFilter(dimensionDy);

                // 合并过滤条件
                if (filter == null) {
                    // baseGroup may itself be null, so with no caller filter the list can open
                    // unfiltered.
                    filter = baseGroup;
                } else if (baseGroup != null) {
                    filter = filter.and(baseGroup);
                }

                showF7ListView(plugIn, VIEW_LISTF7_BASEDATA, bdType, number, fieldNumber, callBackId, null, filter, isMultiSelect, selectRows);
            }
        }
    }

    /**
     * 显示基础资料F7、核算维度的F7列表
     *
     * @param plugIn
     *            视图插件
     * @param formId
     *            基础资料、核算维度
     * @param billFormId
     *            列表实体标识
     * @param number
     *            分录唯一标识
     * @param fieldNumber
     *            字段标识
     * @param callBackId
     *            回调标识
     * @param filter
     *            过滤条件
     * @param isMultiSelect
     *            是否多选
     * @param selectRows
     *            默认选中行
     */
    public static void showF7ListView(final AbstractFormPlugin plugIn, String formId, final String billFormId,
                                       final String number, final String fieldNumber, final String callBackId, final String caption,
                                       final QFilter filter, boolean isMultiSelect, Object[] selectRows) {
        IFormView view = plugIn.getView();
        IDataModel model = view.getModel();

        // formId only switches between the two cases: the assistant form opens itself, and any
        // other value opens the list of billFormId.
        ListShowParameter fsp = null;
        if (StringUtils.equals(VIEW_LISTF7_ASSISTANT, formId)) {
            fsp = CoreShowFormHelper.createShowListForm(formId, isMultiSelect);
        } else {
            fsp = CoreShowFormHelper.createShowListForm(billFormId, isMultiSelect);
        }
        if (filter != null) {
            fsp.setListFilterParameter(new ListFilterParameter(Collections.singletonList(filter), null));
        }
        // Preselection order: explicit selectRows win. Otherwise, when number names an entry, the
        // value comes from the model: if fieldNumber equals number, the header field
        // mappingmaptype is used; else the current row's fieldNumber value is split on commas, so
        // "11,12" preselects ids 11 and 12. A blank value preselects nothing.
        if (!ObjectUtils.isEmpty(selectRows)) {
            fsp.setSelectedRows(selectRows);
        } else if (StringUtils.isNotBlank(number)) {
            if (StringUtils.equals(fieldNumber, number)) {
                fsp.setSelectedRows(new Object[] {model.getValue("mappingmaptype")});
            } else {
                DynamicObject entry = model.getEntryRowEntity(number, model.getEntryCurrentRowIndex(number));
                String id = entry.getString(fieldNumber);
                if (StringUtils.isNotBlank(id)) {
                    fsp.setSelectedRows(id.split(","));
                }
            }
        }
        // The list opens as a modal 960 by 580 pixel window.
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss value = new StyleCss();
        value.setHeight("580px");
        value.setWidth("960px");
        fsp.getOpenStyle().setInlineStyleCss(value);
        // 开启返回快速过滤
        fsp.setF7ClickByFilter(true);
        // The caption is applied only when a callback id is given; without one the form keeps its
        // own title.
        if (StringUtils.isNotBlank(callBackId)) {
            fsp.setCaption(caption);
        }
        fsp.setHasRight(true);
        // 是否选单
        fsp.setLookUp(true);
        fsp.setMultiSelect(isMultiSelect);
        fsp.setShowUsed(true);
        fsp.setShowTitle(false);
        // 显示列表快速过滤字段
        fsp.setShowQuickFilter(true);
        fsp.setIsolationOrg(true);
        // The close callback returns callBackId to plugIn so the plugin can tell which picker
        // closed; lookUp mode makes the list return the selected rows.
        fsp.setCloseCallBack(new CloseCallBack(plugIn, callBackId));

        view.showForm(fsp);
    }

    /**
     * 打开维度值多行文本界面
     *
     * @param plugIn
     * @param dimensionName
     *            维度名称
     * @param dimensionValue
     *            维度值
     */
    public static void openView(final AbstractFormPlugin plugIn, final String dimensionName, final String dimensionValue) {
        // Opens pa_multitext modally, titled with the dimension name. A non-blank value is passed
        // as its lines split on newline, so "a\nb" becomes ["a","b"]; a blank value passes no
        // params. The close callback id is fixed as otherCallBack.
        FormShowParameter param = new FormShowParameter();
        param.setFormId("pa_multitext");
        param.setCaption(dimensionName);
        param.getOpenStyle().setShowType(ShowType.Modal);

        if (StringUtils.isNotBlank(dimensionValue)) {
            param.setCustomParam("params", dimensionValue.split("\n"));
        }
        param.setCloseCallBack(new CloseCallBack(plugIn, "otherCallBack"));
        plugIn.getView().showForm(param);

    }

    /**
     * 打开枚举维度值、工作标签、预置维度界面
     *
     * @param plugIn
     * @param dimensionValue
     *            维度值
     * @param dimensionId
     *            维度ID
     * @param dimensionName
     *            维度名称
     * @param callBackId
     * @param isMultiSelect
     *            是否多选
     */
    public static void openDimensionInfoView(final AbstractFormPlugin plugIn, final String dimensionValue,
                                              final long dimensionId, final String dimensionName, String callBackId, boolean isMultiSelect) {
        FormShowParameter param = new FormShowParameter();
        // Custom parameters for pa_dimensioninfo: the dimension id, the multi-select flag and,
        // only when non-blank, the current value under choseEnum.
        Map<String, Object> paramter = new HashMap<>(4);
        paramter.put("dimensionId", dimensionId);
        paramter.put("ismultiselect", isMultiSelect);
        if (StringUtils.isNotBlank(dimensionValue)) {
            paramter.put("choseEnum", dimensionValue);
        }

        param.setFormId("pa_dimensioninfo");
        param.setCaption(dimensionName);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParams(paramter);
        param.setCloseCallBack(new CloseCallBack(plugIn, callBackId));
        plugIn.getView().showForm(param);
    }

    /**
     * 处理枚举维度值等界面选择关闭回调
     *
     * @param plugIn
     * @param result
     */
    public static void processDimensionInfoCloseBack(AbstractFormPlugin plugIn, Object result, String entry, String text, String textE, String dimensionText) {
        // An empty result changes nothing in the model.
        if (ObjectUtils.isEmpty(result)) {
            return;
        }
        IDataModel model = plugIn.getView().getModel();
        // The result is a JSON object whose id, title, value and text entries are read as strings;
        // title, value and text must be present because their lengths are read.
        HashMap<String, String> map = (HashMap<String, String>) SerializationUtils.fromJsonString(result.toString(), Map.class);
        String id = map.get("id");
        String title = map.get("title");
        String value = map.get("value");
        String textTag = map.get("text");
        int i = model.getEntryCurrentRowIndex(entry);

        // Title goes to textE and value to text in the current row of entry, each cut to its first
        // 1024 characters; a 1500-character value, for example, keeps characters 0 to 1023.
        model.setValue(textE, title.length() > 1024 ? title.substring(0, 1024) : title, i);
        model.setValue(text, value.length() > 1024 ? value.substring(0, 1024) : value, i);
        // When a dimension text field is named, it gets the tag text cut to 255 characters, while
        // the companion field dimensionText plus "_tag" in the row keeps the full text.
        if (StringUtils.isNotBlank(dimensionText)) {
            model.setValue(dimensionText, textTag.length() > 255 ? textTag.substring(0, 255) : textTag);
            model.setValue(dimensionText + "_tag", textTag, i);
        }
    }

    /**
     * Records this form's number and name in the parent view's page cache under tips_sender, a
     * JSON map from number to a (name, status) tuple with status 0 when flag is true and 1
     * otherwise. Other entries are kept and an entry for the same number is replaced, so calling
     * with true and then false for number N leaves N at status 1.
     */
    public static void processCache(AbstractFormPlugin plugIn, boolean flag) {
        IFormView view = plugIn.getView();
        IDataModel model = view.getModel();
        // The name is a multi-language value; only its text in the current language is stored.
        String name = ((OrmLocaleValue) model.getValue("name")).get(Lang.get().toString());
        String number = model.getValue("number").toString();
        IPageCache parentCache = view.getParentView().getPageCache();
        Map<String, Tuple<String, Integer>> map = new HashMap<>();
        String content = parentCache.get("tips_sender");
        if (StringUtils.isNotBlank(content)) {
            map = JSON.parseObject(content, map.getClass());
        }

        if (flag) {
            map.put(number, new Tuple<>(name, 0));
        } else {
            map.put(number, new Tuple<>(name, 1));
        }

        parentCache.put("tips_sender", SerializationUtils.toJsonString(map));
    }

    /**
     * 获取期间维度（基础资料或日期类型，非分析周期来源）的过滤条件
     *
     * @return
     */
    public static QFilter getAnalysisPeriodFilter() {
        // Conditions on the dimension_entry rows of the queried entity: the period-necessity
        // dimension must be of base data or date type and must not come from pa_analysisperiod.
        QFilter filter = new QFilter("dimension_entry.necessity_dim", "=", DimensionNecessityEnum.PERIOD.getCode());
        filter.and("dimension_entry.dimension.dimensiontype", "in",
            new String[] {DimensionTypeEnum.DATABASE.getCodeString(), DimensionTypeEnum.DATE.getCodeString()});
        filter.and(QFilter.of(" dimension_entry.dimension.dimensionsource != 'pa_analysisperiod'"));
        return filter;
    }

    /**
     * 获取来源为会计期间的期间维度的过滤条件
     *
     * @return
     */
    public static QFilter getOnlyPeriodFilter() {
        // Matches period dimensions of base data type whose source entity is bd_period.
        QFilter filter = new QFilter("dimension_entry.necessity_dim", "=", DimensionNecessityEnum.PERIOD.getCode());
        filter.and("dimension_entry.dimension.dimensiontype", "=", DimensionTypeEnum.DATABASE.getCodeString());
        filter.and(QFilter.of("dimension_entry.dimension.dimensionsource = 'bd_period'"));
        return filter;
    }

    /**
     * 获取非日期类型期间维度的过滤条件
     *
     * @return
     */
    public static QFilter getDateTimeFilterInModel() {
        // Matches any period dimension whose type is not date, so base data and other types all
        // pass.
        QFilter filter = new QFilter("dimension_entry.necessity_dim", "=", DimensionNecessityEnum.PERIOD.getCode());
        filter.and("dimension_entry.dimension.dimensiontype", "!=", DimensionTypeEnum.DATE.getCodeString());
        return filter;
    }

    /**
     * 当前字段为体系字段时，移除模型字段的自定义过滤条件
     *
     * @param args
     * @param pageCache
     * @param field
     * @param systemIdField
     * @param modelIdField
     */
    public static void processFilterItemSelectedByDefault(FilterContainerSearchClickArgs args, IPageCache pageCache, String field,
                                                           String systemIdField, String modelIdField) {
        // Acts only when the filter field being searched is the system id field. Each custom
        // filter entry maps FieldName to a list whose first element is the field name; entries on
        // the model id field are removed in place, so the search runs without the model condition.
        if (!StringUtils.equals(systemIdField, field)) {
            return;
        }
        List<Map<String, List<Object>>> customfilter = (List<Map<String, List<Object>>>)args.getFilterValues().get("customfilter");
        if (!CollectionUtils.isEmpty(customfilter)) {
            customfilter.removeIf(t -> t.get("FieldName").get(0).equals(modelIdField));
        }
    }

    /**
     * 获取空的下拉列表
     *
     * @return
     */
    public static List<ComboItem> getEmptyComboItems() {
        // A new mutable list that starts empty; callers may add to it.
        return new ArrayList<>(1);
    }

    /**
     * 按实体加载下拉列表
     *
     * @param filter
     * @return
     */
    public static List<ComboItem> getComboItems(String entityName, QFilter filter) {
        // The default projection is id, name, number and enable, ordered by number.
        return getComboItems(entityName, filter, "id,name,number,enable", "number");
    }

    /**
     * 按实体加载下拉列表
     *
     * @param filter
     * @return
     */
    public static List<ComboItem> getComboItems(String entityName, QFilter filter, String queryFields, String orderBy) {
        // filter is turned into an array, so it must not be null. Each row becomes a visible item
        // captioned with its name, whose value is the id as a decimal string (id 1001 gives
        // "1001"); no rows give an empty list.
        DynamicObjectCollection dataCol = QueryServiceHelper.query(entityName, queryFields, filter.toArray(), orderBy);
        if (dataCol == null || dataCol.isEmpty()) {
            return getEmptyComboItems();
        }
        List<ComboItem> comboItems = new ArrayList<>(dataCol.size());
        for (DynamicObject obj : dataCol) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(obj.getString("name")));
            item.setValue(String.valueOf(obj.getLong("id")));
            item.setItemVisible(true);
            comboItems.add(item);
        }
        return comboItems;
    }

    /**
     * Only scheme and common filter columns take items; a column of any other type is left
     * unchanged.
     */
    public static void setComboItems(FilterColumn filterColumn, List<ComboItem> comboItemList) {
        if (filterColumn instanceof SchemeFilterColumn) {
            ((SchemeFilterColumn)filterColumn).setComboItems(comboItemList);
        } else if (filterColumn instanceof CommonFilterColumn) {
            ((CommonFilterColumn)filterColumn).setComboItems(comboItemList);
        }
    }

    /**
     * Maps each step id to its summary flag in step order. Steps that share an id, such as several
     * steps with no model that all get id 0, collapse into one key holding the last such step's
     * flag.
     */
    public static Map<Long, Boolean> getRuleSummarySwitchItemsByRuleGroupId(Long ruleGroupId) {
        List<BusinessStepSummaryItemDTO> ruleStepSummaryItemsByRuleGroupId =
            getRuleStepSummaryDTOByRuleGroupId(ruleGroupId);
        Map<Long, Boolean> ruleStepSummarySwitchItemsMap = new LinkedHashMap<>(ruleStepSummaryItemsByRuleGroupId.size());
        if (CollectionUtils.isEmpty(ruleStepSummaryItemsByRuleGroupId)) {
            return ruleStepSummarySwitchItemsMap;
        }
        for (BusinessStepSummaryItemDTO businessStepSummaryItemDTO : ruleStepSummaryItemsByRuleGroupId) {
            ruleStepSummarySwitchItemsMap.put(businessStepSummaryItemDTO.getStepId(),
                businessStepSummaryItemDTO.getSummary());
        }
        return ruleStepSummarySwitchItemsMap;
    }

    public static List<BusinessStepSummaryItemDTO> getRuleStepSummaryDTOByRuleGroupId(Long ruleGroupId) {
        // The plan is read from cache and this throws when it does not exist; its saved switch
        // JSON and its rule entries feed getRuleStepSummaryItems.
        DynamicObject ruleGroup = BusinessDataServiceHelper.loadSingleFromCache(ruleGroupId, "pa_businessplan");
        if (ruleGroup == null) {
            throw new KDBizException("current ruleGroup is unExist");
        }
        return getRuleStepSummaryItems(ruleGroup.getString("rulesummaryswitchdata_tag"),
            ruleGroup.getDynamicObjectCollection("pa_businessplan_rule"));
    }

    // 规则汇总时 步骤汇总项的获取
    public static List<BusinessStepSummaryItemDTO> getRuleStepSummaryItems(String ruleSummarySettingTag,
        DynamicObjectCollection businessRules) {
        // Previously saved switches keyed by step id. With no saved JSON every step falls back to
        // TRUE below; saved {"5":false} turns off only step 5.
        LinkedHashMap<Long, Boolean> stepSummaryHistorySettingMap = new LinkedHashMap<>(8);
        if (StringUtils.isNotBlank(ruleSummarySettingTag)) {
            stepSummaryHistorySettingMap = JSON.parseObject(ruleSummarySettingTag,
                new TypeReference<LinkedHashMap<Long, Boolean>>() {});

        }
        // Rule entries with no linked rule are dropped before indexing, so they never count as the
        // last rule.
        List<DynamicObject> businessRulesInGroup = businessRules.stream()
            .map(entry -> entry.getDynamicObject("rulenumber")).filter(Objects::nonNull).collect(Collectors.toList());
        int ruleIndex = 0;
        List<BusinessStepSummaryItemDTO> businessStepSummaryItemDTOS = new ArrayList<>(8);
        for (DynamicObject businessRule : businessRulesInGroup) {
            DynamicObjectCollection stepEntry = businessRule.getDynamicObjectCollection("stepentry");
            int stepIndex = 0;
            for (DynamicObject step : stepEntry) {
                BusinessStepSummaryItemDTO businessStepSummaryItemDTO = new BusinessStepSummaryItemDTO();
                businessStepSummaryItemDTO.setBusinessRuleId(businessRule.getLong("id"));
                DataReviewRuleTypeEnum cardHandleType =
                    DataReviewRuleTypeEnum.getEnumByCode(step.getString("cardhandletype"));
                // The step id is the id of the model the step points to for its handle type, or 0
                // when the type has no model or none is set.
                businessStepSummaryItemDTO.setStepId(getRuleIdByHandleType(step, step.getString("cardhandletype")));
                businessStepSummaryItemDTO.setStepName(step.getString("cardstepname"));
                businessStepSummaryItemDTO.setRuleTypeEnum(cardHandleType);
                // The last step of the last rule is always summarized, whatever is saved. With two
                // rules of 2 and 3 steps, only the item for rule 2 step 3 is forced TRUE and the
                // other four read the saved map. If the last rule has no steps, no item is forced.
                if (ruleIndex == businessRulesInGroup.size() - 1 && stepIndex == stepEntry.size() - 1) {
                    businessStepSummaryItemDTO.setSummary(Boolean.TRUE);
                } else {
                    businessStepSummaryItemDTO.setSummary(stepSummaryHistorySettingMap
                        .getOrDefault(businessStepSummaryItemDTO.getStepId(), Boolean.TRUE));
                }
                businessStepSummaryItemDTOS.add(businessStepSummaryItemDTO);
                stepIndex++;
            }
            ruleIndex++;
        }

        // 更新步骤不可编辑项
        updateRowEnableOfStepItems(businessStepSummaryItemDTOS);
        return businessStepSummaryItemDTOS;
    }

    // 更新步骤不可编辑项
    private static void updateRowEnableOfStepItems(List<BusinessStepSummaryItemDTO> businessStepSummaryItemDTOS) {
        // Collects the ids of share-type steps and loads their share rules from cache in one call.
        Object[] shareStepIds = businessStepSummaryItemDTOS.stream()
            .filter(dto -> DataReviewRuleTypeEnum.SHARE == dto.getRuleTypeEnum())
            .map(BusinessStepSummaryItemDTO::getStepId).toArray();
        Map<Object, DynamicObject> shareStepDYs =
            BusinessDataServiceHelper.loadFromCache(shareStepIds, "pa_sharerulenew");
        // 需要强制行汇总的步骤
        List<Long> unEnableRowStepIds = new ArrayList<>();
        if (!CollectionUtils.isEmpty(shareStepDYs)) {
            for (DynamicObject shareStep : shareStepDYs.values()) {
                // Finds the dimension marked as organization necessity in the share rule's
                // analysis model; a model without one throws.
                Long orgDimensionId =
                    shareStep.getDynamicObject("analysismodel").getDynamicObjectCollection("dimension_entry").stream()
                        .filter(entry -> DimensionNecessityEnum.ORG == DimensionNecessityEnum
                            .getEnum(entry.getString("necessity_dim")))
                        .map(entry -> entry.getDynamicObject("dimension").getLong("id")).findFirst()
                        .orElseThrow(() -> new KDBizException("org necessary dimension is unExist"));
                // A share step whose receive dimensions include that organization dimension must
                // stay summarized, so its row is locked below.
                boolean existOrgDimension =
                    shareStep.getDynamicObjectCollection("receiveentryentity").stream().anyMatch(
                        entry -> orgDimensionId.longValue() == entry.getDynamicObject("receivedimension").getLong("id"));
                if (existOrgDimension) {
                    unEnableRowStepIds.add(shareStep.getLong("id"));
                }
            }
        }

        // The last item is never editable, since it is always summarized; the others are editable
        // unless forced above. For step ids 7, 8 and 9 with 8 forced, the rows become editable,
        // locked and locked.
        for (int i = 0; i < businessStepSummaryItemDTOS.size(); i++) {
            BusinessStepSummaryItemDTO businessStepSummaryItemDTO = businessStepSummaryItemDTOS.get(i);
            if (i == businessStepSummaryItemDTOS.size() - 1) {
                businessStepSummaryItemDTO.setRowEnable(false);
            } else {
                businessStepSummaryItemDTO.setRowEnable(!unEnableRowStepIds.contains(businessStepSummaryItemDTO.getStepId()));
            }
        }
    }

    /**
     * 计算规则是否跨组织（规则中的每个步骤是否需跨组织）
     *
     * @param businessRuleIds
     * @param orgDimNum
     * @return
     */
    public static MultiOrgShareEnum computeRuleMultiOrgShare(Long[] businessRuleIds, String orgDimNum) {
        // Throws on null or empty ids. Gathers allocation and generation model ids from every step
        // of the loaded rules, answers YES as soon as one allocation rule crosses organizations,
        // then YES if any generation rule has crossorg set, and NO otherwise.
        if (businessRuleIds == null || businessRuleIds.length == 0) {
            throw new KDBizException("businessRuleIds is empty");
        }
        Map<Object, DynamicObject> ruleMap =
            BusinessDataServiceHelper.loadFromCache(businessRuleIds, "pa_businessrule");
        List<Long> allocationRuleIds = new ArrayList<>(16);
        List<Long> generateRuleIds = new ArrayList<>(10);
        for (DynamicObject ruleObj : ruleMap.values()) {
            DynamicObjectCollection stepEntry = ruleObj.getDynamicObjectCollection("stepentry");
            for (DynamicObject stepDy : stepEntry) {
                String stepType = stepDy.getString("cardhandletype");
                if (BusinessRuleStepTypeEnum.ALLOCATE.getCode().equals(stepType)) {
                    // 分配
                    Long allocationRuleId = stepDy.getLong("cardsharemodel_id");
                    allocationRuleIds.add(allocationRuleId);
                } else if (BusinessRuleStepTypeEnum.GENERATE.getCode().equals(stepType)) {
                    // 生成
                    Long ruleId = stepDy.getLong("cardgeneratemodel_id");
                    generateRuleIds.add(ruleId);
                }
            }
        }
        Map<Object, DynamicObject> allocationRuleDyMap =
            BusinessDataServiceHelper.loadFromCache(allocationRuleIds.toArray(), "pa_sharerulenew");
        for (Map.Entry<Object, DynamicObject> entrySet : allocationRuleDyMap.entrySet()) {
            Long allocationRuleId = (Long)entrySet.getKey();
            DynamicObject allocationRuleDy = entrySet.getValue();
            // A stored flag is used directly; only a rule with none stored is computed, and that
            // call also saves the result onto the rule.
            MultiOrgShareEnum multiOrgShareEnum =
                MultiOrgShareEnum.getEnum(allocationRuleDy.getString("multiorgshare"));
            if (multiOrgShareEnum == null) {
                multiOrgShareEnum = computeAllocationMultiOrgShare(allocationRuleId, orgDimNum);
            }
            // Returns on the first YES, so later allocation rules are neither computed nor saved.
            if (MultiOrgShareEnum.YES == multiOrgShareEnum) {
                return MultiOrgShareEnum.YES;
            }
        }
        if (generateRuleCrossOrg(generateRuleIds)) {
            return MultiOrgShareEnum.YES;
        }
        return MultiOrgShareEnum.NO;
    }

    /**
     * An empty list answers false without loading; otherwise the answer is true when any loaded
     * generation rule has crossorg checked.
     */
    private static boolean generateRuleCrossOrg(List<Long> generateRuleIds) {
        if (generateRuleIds.isEmpty()) {
            return false;
        }
        Map<Object, DynamicObject> ruleMap =
            BusinessDataServiceHelper.loadFromCache(generateRuleIds.toArray(), "pa_generaterule");
        return ruleMap.values().stream().anyMatch(t -> t.getBoolean("crossorg"));
    }

    /**
     * 计算规则方案是否跨组织（规则方案中的每个规则是否需跨组织）
     *
     * @param businessRulePlanId
     * @param orgDimNum
     * @return
     */
    public static MultiOrgShareEnum computeRulePlanMultiOrgShare(Long businessRulePlanId, String orgDimNum) {
        // Throws on a null id; each plan rule entry contributes its rulenumber_id, in entry order,
        // to computeRuleMultiOrgShare.
        if (businessRulePlanId == null) {
            throw new KDBizException("businessRulePlanId is null");
        }
        DynamicObject planObj = BusinessDataServiceHelper.loadSingleFromCache(businessRulePlanId, "pa_businessplan");
        DynamicObjectCollection ruleEntry = planObj.getDynamicObjectCollection("pa_businessplan_rule");
        Long[] ruleIds = ruleEntry.stream().map(ruleDy -> ruleDy.getLong("rulenumber_id")).toArray(Long[]::new);
        return computeRuleMultiOrgShare(ruleIds, orgDimNum);
    }

    /**
     * 计算分配规则是否跨组织
     *
     * @param allocationRuleId
     * @param orgDimNum
     * @return
     */
    public static MultiOrgShareEnum computeAllocationMultiOrgShare(Long allocationRuleId, String orgDimNum) {
        // orgDimNum must be non-empty or this throws. A stored multiorgshare value returns at
        // once. Otherwise the rule is YES when any receive dimension's number equals orgDimNum and
        // NO when none does, and that result is saved onto the rule so later calls read it instead
        // of recomputing. The rule is read with loadSingle rather than from the cache.
        if (StringUtils.isEmpty(orgDimNum)) {
            throw new KDBizException("orgDim is null");
        }
        DynamicObject allocationRuleDy = BusinessDataServiceHelper.loadSingle(allocationRuleId, "pa_sharerulenew");
        MultiOrgShareEnum multiOrgShareEnum = MultiOrgShareEnum.getEnum(allocationRuleDy.getString("multiorgshare"));
        if (multiOrgShareEnum != null) {
            return multiOrgShareEnum;
        }
        // 判断分配关系中的维度有没有组织
        DynamicObjectCollection entryEntity = allocationRuleDy.getDynamicObjectCollection("receiveentryentity");
        for (DynamicObject dynamicObject : entryEntity) {
            DynamicObject recvDim = dynamicObject.getDynamicObject("receivedimension");
            if (orgDimNum.equals(recvDim.getString("number"))) {
                multiOrgShareEnum = MultiOrgShareEnum.YES;
                break;
            }
        }
        // 维度中不存在组织
        if (multiOrgShareEnum == null) {
            multiOrgShareEnum = MultiOrgShareEnum.NO;
        }
        allocationRuleDy.set("multiorgshare", multiOrgShareEnum.getCode());
        SaveServiceHelper.save(new DynamicObject[] {allocationRuleDy});
        return multiOrgShareEnum;
    }

    /**
     * 获取指定规则下所有分配步骤规则
     *
     * @param businessRuleId
     * @return
     */
    public static List<Long> getAllocationRuleIdList(Long businessRuleId) {
        // Returns an empty list when the rule is missing; otherwise it returns the
        // cardsharemodel_id of each step whose handle type is the code "B", in step order.
        DynamicObject businessRuleDy =
                BusinessDataServiceHelper.loadSingleFromCache(businessRuleId, "pa_businessrule");
        if (businessRuleDy == null) {
            return new ArrayList<Long>();
        }
        DynamicObjectCollection stepDyCol = businessRuleDy.getDynamicObjectCollection("stepentry");
        List<Long> idList = new ArrayList<>();
        for (DynamicObject stepDy : stepDyCol) {
            String type = stepDy.getString("cardhandletype");
            if ("B".equals(type)) {
                idList.add(stepDy.getLong("cardsharemodel_id"));
            }
        }
        return idList;
    }

    /**
     * 获取指定业务规则步骤下所有分配规则分配关系-组织 的过滤条件
     *
     * @param allocationRuleId
     * @param analysisModelId
     * @return
     */
    public static QFilter getAllocationRuleOrgFilter(Long allocationRuleId, Long analysisModelId) {
        // Returns null when the rule or the model is missing, when the model has no organization
        // dimension, or when no send entry uses that dimension. Otherwise every such send entry
        // becomes one condition, and the conditions are joined with and.
        DynamicObject allocationRuleDy =
                BusinessDataServiceHelper.loadSingleFromCache(allocationRuleId, "pa_sharerulenew");
        DynamicObject analysisModelDy =
                BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");

        if (allocationRuleDy == null || analysisModelDy == null) {
            return null;
        }
        // 获取模型中 组织所在维度标识
        String orgDimNumber = null;
        DynamicObjectCollection dimensionDyCol = analysisModelDy.getDynamicObjectCollection("dimension_entry");
        // When several entries are marked as organization, the last one with a dimension wins,
        // since the loop does not stop at the first match.
        for (DynamicObject dimensionEntryDy : dimensionDyCol) {
            String necessityDim = dimensionEntryDy.getString("necessity_dim");
            if (necessityDim != null && !necessityDim.isEmpty()) {
                if (DimensionNecessityEnum.ORG.getCode().equals(necessityDim)) {
                    DynamicObject dimensionDy = dimensionEntryDy.getDynamicObject("dimension");
                    if (dimensionDy != null) {
                        orgDimNumber = dimensionDy.getString("number");
                    }
                }
            }
        }
        if (orgDimNumber == null) {
            return null;
        }
        // 获取分配关系-组织信息
        List<DynamicObject> orgDyList = new ArrayList<>();
        DynamicObjectCollection sendEntryDyCol = allocationRuleDy.getDynamicObjectCollection("sendentryentity");
        for (DynamicObject sendDy : sendEntryDyCol) {
            String number = sendDy.getDynamicObject("senddimension").getString("number");
            if (StringUtils.equals(orgDimNumber, number)) {
                orgDyList.add(sendDy);
            }
        }
        if (orgDyList.isEmpty()) {
            return null;
        }
        // 过滤条件 构建
        QFilter orgFilter = null;
        // Every condition is placed on the id field of the organization data.
        String orgNumber = "id";
        PAAnalysisModelModel paAnalysisModelModel = new PAAnalysisModelModel();
        paAnalysisModelModel.loadFromDynamicObject(analysisModelDy);

        for (DynamicObject orgDy : orgDyList) {
            // 分配关系类型
            String type = orgDy.getString("senddimtype");
            // 分配关系过滤条件
            String sendCondition = orgDy.getString("combofield");
            String idStr = orgDy.getString("dimensionid");
            String valueStr = orgDy.getString("dimensionvalue");
            String text = orgDy.getString("dimensiontext_tag");
            String baseEntityId = orgDy.getString("sendmatename");

            PADimensionModel dimensionModel =
                    paAnalysisModelModel.getDim(orgDy.getDynamicObject("senddimension").getPkValue());
            // For a base data dimension with a source, the source entity number replaces the send
            // entry's own sendmatename.
            if (dimensionModel != null && dimensionModel.getDataType() == DimensionTypeEnum.DATABASE
                    && dimensionModel.getSource() != null) {
                baseEntityId = dimensionModel.getSource().getNumber();
            }

            String value = "";
            FilterConditionEnum conditionEnum = FilterConditionEnum.getFilterConditionEnum(sendCondition);
            // Only IN and NOT IN conditions build a value list from the entry; for every other
            // condition the value stays an empty string.
            if (conditionEnum == FilterConditionEnum.IN || conditionEnum == FilterConditionEnum.NOT_IN) {
                value = ModelUtil.getDimValue(type, text, idStr, valueStr);
            }

            QFilter dimQFilter = ModelUtil.getDimQFilter(type, orgNumber, baseEntityId, sendCondition, value);
            // The first condition starts the filter, and each later one is joined to it with and.
            if (orgFilter == null) {
                orgFilter = dimQFilter;
            } else {
                orgFilter.and(dimQFilter);
            }
        }
        return orgFilter;
    }

    /**
     * 按业务规则设置的开始期间、结束期间和分析模型中的分析周期维度，动态拼接期间的条件
     *
     * @param businessRuleId
     * @param analysisModelId
     * @return
     */
    public static QFilter getBusinessRulePeriodFilter(Long businessRuleId, Long analysisModelId) {
        // Returns null when the rule is missing or when the model's period filter, the start
        // period or the end period finds no bd_period row. The result selects periods of the same
        // period type that begin on or after the start period's begin date and end on or before
        // the end period's end date, so a start in month 1 and an end in month 3 give months 1 to
        // 3.
        DynamicObject businessRuleDy =
                BusinessDataServiceHelper.loadSingleFromCache(businessRuleId, "pa_businessrule");
        if (businessRuleDy == null) {
            return null;
        }
        DynamicObject analysisModelDy =
                BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");
        QFilter periodTypeQFilter = PAExecutorHelper.getBaseQFilter(analysisModelDy,
                DimensionNecessityEnum.PERIOD.getCode());
        // Only the period type of the period found here is used.
        DynamicObject periodTypeDy = BusinessDataServiceHelper.loadSingleFromCache("bd_period", new QFilter[] {periodTypeQFilter});
        Long startPeriodId = businessRuleDy.getLong("startperiod_id");
        QFilter startPeriodIdFilter = new QFilter("id", "=", startPeriodId);
        DynamicObject startPeriodDy = BusinessDataServiceHelper.loadSingleFromCache("bd_period", new QFilter[] {startPeriodIdFilter});
        Long endPeriodId = businessRuleDy.getLong("endperiod_id");
        QFilter endPeriodIdFilter = new QFilter("id", "=", endPeriodId);
        DynamicObject endPeriodDy = BusinessDataServiceHelper.loadSingleFromCache("bd_period", new QFilter[] {endPeriodIdFilter});

        if (periodTypeDy == null || startPeriodDy == null || endPeriodDy == null) {
            return null;
        }

        Object periodTypeId = periodTypeDy.getDynamicObject("periodtype").getPkValue();
        Date startDate = startPeriodDy.getDate("begindate");
        Date endDate = endPeriodDy.getDate("enddate");

        QFilter typeFilter = new QFilter("periodtype", "=", periodTypeId);
        QFilter startDateFilter = new QFilter("begindate", ">=", startDate);
        QFilter endDateFilter = new QFilter("enddate", "<=", endDate);

        return typeFilter.and(startDateFilter).and(endDateFilter);
    }

    /**
     * 获取步骤所在业务规则的取数筛选的过滤条件
     *
     * @param businessRuleDy
     * @param accountDim
     * @return
     */
    public static QFilter getBusinessRuleAccountFilter(DynamicObject businessRuleDy, Dimension accountDim) {
        // Returns null when there is no account dimension or no saved account filter JSON. A row
        // whose field name starts with the dimension number and a dot, such as "acct.level" for
        // dimension acct, is cut to "level" so it resolves against the account source entity.
        // FilterBuilder then turns the rows into a QFilter.
        if (accountDim == null) {
            return null;
        }
        String accountEntityName = accountDim.getSrcEntityNum();
        String accountDimNumber = accountDim.getNumber();
        String filterJson = businessRuleDy.getString("accountfilter_tag");
        if (StringUtils.isEmpty(filterJson)) {
            return null;
        }

        FilterCondition filterCondition = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
        List<SimpleFilterRow> filterRows = filterCondition.getFilterRow();
        // 去掉字段名中的维度标识前缀
        for (SimpleFilterRow filterRow : filterRows) {
            String fieldName = filterRow.getFieldName();
            if (fieldName.startsWith(accountDimNumber + ".")) {
                filterRow.setFieldName(fieldName.substring(fieldName.indexOf(".") + 1));
            }
        }

        FilterBuilder filterBuilder =
                new FilterBuilder(EntityMetadataCache.getDataEntityType(accountEntityName), filterCondition);
        filterBuilder.buildFilter(false);
        return filterBuilder.getQFilter();
    }

    /**
     * 步骤id获取
     *
     * @param entryObj
     * @param HandleType
     * @return
     */
    public static long getRuleIdByHandleType(DynamicObject entryObj, String HandleType) {
        // Returns 0 when the step holds no model for its type.
        DynamicObject rule = getRuleByHandleType(entryObj, HandleType);
        return null == rule ? 0L : rule.getLong("id");
    }

    /**
     * 按步骤类型获取步骤规则
     *
     * @param entryObj
     * @param HandleType
     * @return
     */
    public static DynamicObject getRuleByHandleType(DynamicObject entryObj, String HandleType) {
        // Derive, allocate and generate steps keep their models in different card fields; any
        // other type has no model.
        switch (BusinessRuleStepTypeEnum.getEnum(HandleType)) {
            case DERIVE:
                return entryObj.getDynamicObject("cardderivationmodel");
            case ALLOCATE:
                return entryObj.getDynamicObject("cardsharemodel");
            case GENERATE:
                return entryObj.getDynamicObject("cardgeneratemodel");
            default:
                return null;
        }
    }

    /**
     * Name of the step's card field that holds the model for the type, or null for any other type.
     */
    public static String getModelCardByHandleType(String HandleType) {
        switch (BusinessRuleStepTypeEnum.getEnum(HandleType)) {
            case DERIVE:
                return "cardderivationmodel";
            case ALLOCATE:
                return "cardsharemodel";
            case GENERATE:
                return "cardgeneratemodel";
            default:
                return null;
        }
    }

    /**
     * Model field name for the type, which is the card field name without its card prefix; null
     * for any other type.
     */
    public static String getFieldModelByHandleType(String HandleType) {
        switch (BusinessRuleStepTypeEnum.getEnum(HandleType)) {
            case DERIVE:
                return "derivationmodel";
            case ALLOCATE:
                return "sharemodel";
            case GENERATE:
                return "generatemodel";
            default:
                return null;
        }
    }

    /**
     * Entity number of the model for the type (pa_derivationrule, pa_sharerulenew or
     * pa_generaterule), or null for any other type.
     */
    public static String getModelNumberByHandleType(String HandleType) {
        switch (BusinessRuleStepTypeEnum.getEnum(HandleType)) {
            case DERIVE:
                return "pa_derivationrule";
            case ALLOCATE:
                return "pa_sharerulenew";
            case GENERATE:
                return "pa_generaterule";
            default:
                return null;
        }
    }

}
