/*
 * Static helpers for cost-profit analysis: permitted org sets, a parent-child tree over entry
 * rows, plain maps of formula rows, model lookups, and QFilters built from dimension definitions.
 * The filter path starts at parseToQFilter. It reads the dimension type and splits the tag text
 * into values. It then converts each value to the dimension's key type through
 * getDimensionPrimaryKeyType and covertTypeTo, or passes date ranges to createBetweenAndQFilter.
 * No state is kept between calls.
 */
package kd.fi.pa.cost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.DefaultFilterValueSetter;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.pa.common.constant.PACommonConstans;
import kd.fi.pa.cost.data.CvprofitQueryParam;
import kd.fi.pa.dto.DateRangeDTO;
import kd.fi.pa.model.anamodel.AnalysisModelTable;
import kd.fi.pa.utils.PAUtil;

/**
 * 成本利润分析助手类
 */
public class CvprofitBusinessHelper {

    /**
     * Form id used when querying permitted orgs for both apps.
     */
    public static final String PERM_FORMID = "faf_data_query";

    /**
     * 获取当前用户在faf与pa应用下合并后的权限组织，如果是超级用户就取所有组织
     */
    public static Set<Long> getMergePermOrgs() {
        // Resolves the current user from the request context and delegates.
        long currUserId = RequestContext.get().getCurrUserId();
        return getMergePermOrgs(currUserId);
    }

    /**
     * 获取用户在faf与pa应用下合并后的权限组织，如果是超级用户就取所有组织
     */
    public static Set<Long> getMergePermOrgs(long userId) {
        // Super users get every org. Other users get the union of orgs permitted under the faf and
        // pa apps for the same form and permission item, and the set removes ids present in both.
        if (PermissionServiceHelper.isSuperUser(userId)) {//若为超级管理员，则取所有组织
            return getAllUnitOrgIds();
        }
        // 获取faf应用的权限组织
        HasPermOrgResult fafPermOrgResult = PermissionServiceHelper.getAllPermOrgs(userId, "15", AppMetadataCache.getAppInfo(PACommonConstans.FAF_APPLICATION).getId(), CvprofitBusinessHelper.PERM_FORMID, "47150e89000000ac", true);
        List<Long> hasPermOrgs = fafPermOrgResult.getHasPermOrgs();
        // 获取pa应用的权限组织
        HasPermOrgResult paPermOrgResult = PermissionServiceHelper.getAllPermOrgs(userId, "15", AppMetadataCache.getAppInfo(PACommonConstans.PA_APPLICATION).getId(), CvprofitBusinessHelper.PERM_FORMID, "47150e89000000ac", true);
        hasPermOrgs.addAll(paPermOrgResult.getHasPermOrgs());
        return new HashSet<>(hasPermOrgs);
    }

    /**
     * 查询所有组织ID
     */
    public static Set<Long> getAllUnitOrgIds() {
        // All org ids returned for the given view, placed in a set.
        return new HashSet<>(OrgUnitServiceHelper.getAllOrg("15"));
    }

    /**
     * Builds a tree from flat rows in two passes. First each row becomes a node keyed by id and
     * stamped with its row position. Then each node is attached to the node whose id equals its
     * pid. A row whose pid matches no node is left out of the tree, and a later row with the same
     * id replaces the earlier one in the map. Example: row A whose pid is the root's id and row B
     * whose pid is A's id give root, then A, then B.
     */
    public static EntryTreeNode buildTreeNode(DynamicObjectCollection datas) {
        EntryTreeNode root = new EntryTreeNode();
        Map<Long, EntryTreeNode> nodeMap = new LinkedHashMap<>(datas.size());
        nodeMap.put(root.getId(), root);
        for (int i = 0; i < datas.size(); i++) {
            DynamicObject entry = datas.get(i);
            EntryTreeNode node = new EntryTreeNode(entry);
            node.setIndex(i);
            nodeMap.put(node.getId(), node);
        }
        Collection<EntryTreeNode> values = nodeMap.values();
        // The root is skipped so it is never attached as a child.
        for (EntryTreeNode node : values) {
            if (node == root) {
                continue;
            }
            EntryTreeNode treeNode = nodeMap.get(node.getPid());
            if (treeNode != null) {
                treeNode.appendChildren(node);
            }
        }
        return root;
    }

    /**
     * 公式中分录的hashMap
     *
     * @return 分录的hashMap
     */
    public static List<Map<String, Object>> formulaEntryToMapList(DynamicObjectCollection entryEntity) {
        // One map per row with keys in a fixed order; m holds the referenced record's id and v the
        // decimal value.
        List<Map<String, Object>> entryMap = new ArrayList<>();
        for (DynamicObject dynamicObject : entryEntity) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("lb", dynamicObject.getString("lb"));
            map.put("rb", dynamicObject.getString("rb"));
            map.put("dt", dynamicObject.getString("dt"));
            map.put("df", dynamicObject.getString("df"));
            map.put("m", dynamicObject.getLong("m_id"));
            map.put("v", dynamicObject.getBigDecimal("v"));
            map.put("op", dynamicObject.getString("op"));
            entryMap.add(map);
        }
        return entryMap;
    }

    public static Long queryModelBySchema(Object pkvalue) {

        // Returns the schema's model id, or null when no schema row is found or PAUtil.idNotNull
        // rejects the id.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("pa_cvprofitschema",
                "model.id",
                new QFilter("id", "=", pkvalue).toArray());
        if (dynamicObject != null) {
            Long modelid = dynamicObject.getLong("model.id");
            if (PAUtil.idNotNull(modelid)) {
                return modelid;
            }
        }
        return null;
    }

    public static Set<Long> queryNotDateTimeModelSet() {

        // Selects enabled models that have an analysis system, a created table, and a required
        // dimension whose source is bd_period or pa_analysisperiod.
        QFilter filter = new QFilter("analysis_system.number", "is not null", null)
                .and(AnalysisModelTable.tableCreatedQFilter())
                .and("enable", "=", '1')
                .and("dimension_entry.necessity_dim", "=", "1")
                .and("dimension_entry.dimension.dimensionsource",
                        "in", new String[]{"bd_period", "pa_analysisperiod"});

        Set<Long> set = new HashSet<>();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryNotDateTimeModelSet",
                "pa_analysismodel", "id,number", filter.toArray(), null)) {
            for (Row row : dataSet) {
                set.add(row.getLong("id"));
            }
        }
        return set;
    }

    // 获取维度的查询条件
    public static QFilter getQFilterByDimension(DynamicObject dimension) {
        // DATABASE dimensions filter the field named in typefield by group_id and return null when
        // either is missing. ASSISTANTDATA dimensions filter group by the assistant source's key.
        // Any other type gives null.
        if (dimension == null) {
            return null;
        }
        String dimensiontype = dimension.getString("dimensiontype");
        if (DimensionTypeEnum.DATABASE.eqScene(dimensiontype)) {
            String grouptype = dimension.getString("typefield");
            Object group_id = dimension.get("group_id");
            if (StringUtils.isNotEmpty(grouptype) && group_id != null) {
                return new QFilter(grouptype, "=", group_id);
            }
            return null;
        } else if (DimensionTypeEnum.ASSISTANTDATA.eqScene(dimensiontype)) {
            DynamicObject assistant = dimension.getDynamicObject("assistantsource");
            return new QFilter("group", "=", assistant.getPkValue());
        }
        return null;
    }

    public static List<ValueMapItem> getValueMapItems(DynamicObject dimension) {
        // Reads the dimension from the cache and turns each enum row into a value item of its
        // value and title.
        DynamicObject dynObject
                = BusinessDataServiceHelper.loadSingleFromCache(dimension.getPkValue(), "pa_dimension");
        DynamicObjectCollection items = dynObject.getDynamicObjectCollection("entryentityenums");
        return items.stream()
                .map(dyn -> new ValueMapItem(null, dyn.getString("value"), new LocaleString(dyn.getString("title")))).collect(Collectors.toList());
    }

    public static Class<?> getDimensionPrimaryKeyType(DynamicObject dimension) {
        // DATABASE dimensions look up the source entity by its key, which is an entity number, and
        // use String for a varchar primary key and Long otherwise. ASSISTANTDATA uses Long, DATE
        // uses Date, and every other type uses String.
        String dimensiontype = dimension.getString("dimensiontype");
        if (DimensionTypeEnum.DATABASE.eqScene(dimensiontype)) {
            Object dimensionsource =
                    dimension.getDynamicObject("dimensionsource").getPkValue();
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType((String) dimensionsource);
            ISimpleProperty primaryKey = dataEntityType.getPrimaryKey();
            if (primaryKey instanceof VarcharProp) {
                return String.class;
            } else {
                return Long.class;
            }
        } else if (DimensionTypeEnum.ASSISTANTDATA.eqScene(dimensiontype)) {
            return Long.class;
        } else if (DimensionTypeEnum.OTHER.eqScene(dimensiontype)) {
            return String.class;
        } else if (DimensionTypeEnum.DENUMS.eqScene(dimensiontype)) {
            return String.class;
        } else if (DimensionTypeEnum.DATE.eqScene(dimensiontype)) {
            return Date.class;
        } else {
            return String.class;
        }
    }


    public static Object covertTypeTo(String name, Class<?> primaryKeyType, Object o) {
        // Example: "1001" gives 1001L, while "abc" or a null value, which becomes the text "null",
        // throws a KDBizException naming the parameter. Date text goes to DateRangeDTO.toDate, and
        // any other type is turned into text.
        if (primaryKeyType == Long.class) {
            if (o instanceof Long) {
                return o;
            } else {
                try {
                    return Long.parseLong(String.valueOf(o));
                } catch (Exception ex) {
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("参数“%s”入参类型错误。",
                                    "CvprofitBusinessHelper_0", "fi-pa-business",
                                    new Object[0]), name));
                }
            }
        } else if (primaryKeyType == Date.class) {
            return DateRangeDTO.toDate(String.valueOf(o));
        } else {
            return String.valueOf(o);
        }
    }

    public static void bindSnapshootInfo(IDataModel model, CvprofitQueryParam queryParam) {
        // Values are set between beginInit and endInit, and the changed flag is cleared so the
        // loaded values do not count as unsaved edits.
        model.beginInit();
        model.setValue("model", queryParam.getModelId());

        Set<Long> orgsetid = queryParam.getOrgsetId();

        // The org set field receives the ids as an array.
        model.setValue("orgset", orgsetid.toArray());
        model.setValue("periodentity", queryParam.getPeriodentity());
        model.setValue("period", queryParam.getPeriodId());
        model.setValue("dimension", queryParam.getDimensionId());
        model.setValue("dimensionmembertxt", queryParam.getDimensionmember());
        // The same member text goes to both the display text field and the value field.
        model.setValue("dimensionmember", queryParam.getDimensionmember());
        model.setValue("dimensionmember_TAG", queryParam.getDimensionmember_tag());
        model.setDataChanged(false);
        model.endInit();
    }

    public static QFilter getIndexModelSimpleQFilter(String entityNumber, String conditionJson) {
        // An empty condition gives null. Each row whose field is a dotted path is cut to its first
        // part, so "customer.name" becomes "customer". Such rows with compare type "9" are
        // switched to "83" with the single value "0".
        try {
            if (StringUtils.isEmpty(conditionJson)) {
                return null;
            }
            FilterCondition filterCondition = SerializationUtils.fromJsonString(conditionJson, FilterCondition.class);
            List<SimpleFilterRow> filterRow = filterCondition.getFilterRow();
            for (SimpleFilterRow simpleFilterRow : filterRow) {
                String fieldName = simpleFilterRow.getFieldName();
                int charIndex = fieldName.indexOf('.');
                if (charIndex > -1) {
                    simpleFilterRow.setFieldName(fieldName.substring(0, charIndex));
                    if ("9".equals(simpleFilterRow.getCompareType())) {
                        simpleFilterRow.setCompareType("83");
                        FilterValue filterValue = new FilterValue();
                        filterValue.setValue("0");
                        simpleFilterRow.setValue(Collections.singletonList(filterValue));
                    }
                }
            }
            FilterBuilder filterBuilder = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityNumber)
                    , filterCondition, new DefaultFilterValueSetter() {
                @Override
                public List<Object> getFieldValue(SimpleFilterRow simpleFilterRow) {
                    List<FilterValue> baseDataIds = simpleFilterRow.getBaseDataIds();
                    if (baseDataIds.isEmpty()) {
                        return new DefaultFilterValueSetter().getFieldValue(simpleFilterRow);
                    }
                    return simpleFilterRow.getBaseDataIds().stream()
                            .map(FilterValue::getValue).collect(Collectors.toList());
                }
            }, true, null);
            filterBuilder.buildFilter(false);
            return filterBuilder.getQFilter();
        } catch (KDBizException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new KDBizException(ResManager.loadKDString("分析方案的“分析模型取值”中“维度组合”配置错误。",
                    "CvprofitBusinessHelper_1", "fi-pa-business", new Object[0]));
        }
    }

    public static QFilter parseToQFilter(DynamicObject dimension, String filterTag) {
        // OTHER dimensions split the tag on newlines and keep empty lines. All other types split
        // on commas and drop empty parts, so "1001,,1002" gives {"1001","1002"}. DATABASE and
        // ASSISTANTDATA then convert these to the key type, giving 1001L and 1002L for a Long key.
        // DENUMS uses the strings as they are, DATE builds a range, and any other type gives null.
        String dimensiontype = dimension.getString("dimensiontype");
        if (DimensionTypeEnum.OTHER.eqScene(dimensiontype)) {
            String[] split = filterTag.split("\n");
            HashSet<Object> set = new HashSet<>(Arrays.asList(split));
            return new QFilter(dimension.getString("number"), "in", set);
        }
        Set<String> objSet = parseTagToSet(filterTag);
        if (DimensionTypeEnum.DATABASE.eqScene(dimensiontype) ||
                DimensionTypeEnum.ASSISTANTDATA.eqScene(dimensiontype)) {

            Class<?> primaryKeyType = getDimensionPrimaryKeyType(dimension);
            Object[] collect =
                    objSet.stream().map(o ->
                            covertTypeTo(dimension.getString("name"),
                                    primaryKeyType, o)).toArray();
            return new QFilter(dimension.getString("number"),
                    "in", collect);
        } else if (DimensionTypeEnum.DENUMS.eqScene(dimensiontype)) {
            return new QFilter(dimension.getString("number"),
                    "in", objSet);
        } else if (DimensionTypeEnum.DATE.eqScene(dimensiontype)) {
            return createBetweenAndQFilter(dimension, filterTag);
        } else {
            return null;
        }
    }

    /**
     * A null or empty tag gives an empty set, and repeated values collapse into one.
     */
    private static Set<String> parseTagToSet(String tag) {
        if (StringUtils.isNotEmpty(tag)) {
            String[] split = tag.split(",");
            return Arrays.stream(split).filter(s -> !"".equals(s)).collect(Collectors.toSet());
        } else {
            return new HashSet<>();
        }
    }

    private static QFilter createBetweenAndQFilter(DynamicObject dimension, String variable) {
        // The first part is the start and the second is the end. "a,b" gives a to b. "a" or "a,"
        // gives start a with a null end, since split drops trailing empty strings. ",b" gives an
        // empty start and end b. PAUtil.timeSection then builds the range on the dimension's
        // number field.
        if (variable == null) {
            return null;
        }
        String startDate = null;
        String endDate = null;
        String[] objs = variable.split(",");
        if (objs.length > 0 && objs[0] != null) {
            startDate = objs[0];
        }
        if (objs.length > 1 && objs[1] != null) {
            endDate = objs[1];
        }
        DateRangeDTO dateRange = new DateRangeDTO(startDate, endDate);
        return PAUtil.timeSection(dimension.getString("number")
                , dateRange);

    }
}
