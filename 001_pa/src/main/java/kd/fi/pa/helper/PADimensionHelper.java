/*
 * Loads pa_dimension records and builds query filters from a dimension's type and settings. The
 * filter builders read the dimensiontype code through DimensionTypeEnum and branch on it. Database
 * dimensions are constrained by a group field named on the record itself. Assistant-data
 * dimensions are constrained by their assistant source. getSpecialDimFilter combines these rules
 * to find other dimensions of the same kind as a given one. Several builders return null when the
 * needed settings are absent, so callers must check for null before combining filters.
 */
package kd.fi.pa.helper;

import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.enums.DimensionTypeEnum;

/**
 * 维度辅助类
 *
 */
public class PADimensionHelper {

    /**
     * 公共获取维度单据。
     */
    public static DynamicObject loadDimension(Object dimensionId) {
        // Loads through the pa_dimension entity type, not the cache, so each call reads the
        // current stored record.
        return BusinessDataServiceHelper.loadSingle(dimensionId, EntityMetadataCache.getDataEntityType("pa_dimension"));
    }

    /**
     * 获取会计期间的分组条件
     */
    public static QFilter getDimensionTypeQFilter(DynamicObject dimension) {
        // The field to filter on is taken from the record's typefield value, so the filtered
        // column is chosen by data rather than by this code.
        String grouptype = dimension.getString("typefield");
        Object group_id = dimension.get("group_id");
        // Both the field name and the group id are needed; if either is missing, null is returned
        // instead of an unrestricted filter.
        if (StringUtils.isNotEmpty(grouptype) && group_id != null) {
            return new QFilter(grouptype, QCP.equals, group_id);
        }
        return null;
    }


    /**
     * 获取维度“过滤条件”的基础资料，辅助属性的分组过滤
     * 获取公式的时候附带一个基础资料，辅助属性的分组过滤
     */
    public static QFilter getDimGroupFilter(DynamicObject dimension) {
        String dimType = dimension.getString("dimensiontype");
        // An unrecognised type code yields null from getEnum and is handled by the early return,
        // so it never reaches the switch.
        DimensionTypeEnum dimTypeEnum = DimensionTypeEnum.getEnum(dimType);
        if (dimTypeEnum == null) {
            return null;
        }
        switch (dimTypeEnum) {
            case DATABASE:
                String groupType = dimension.getString("typefield");
                Object groupId = dimension.get("group_id");
                if (StringUtils.isNotEmpty(groupType) && groupId != null) {
                    return new QFilter(groupType, QCP.equals, groupId);
                }
                return null;
            case ASSISTANTDATA:
                DynamicObject assistantDy = dimension.getDynamicObject("assistantsource");
                if (assistantDy != null) {
                    // Assistant data is narrowed by its group, matched against the primary key of
                    // the dimension's assistant source.
                    return new QFilter("group", QCP.equals, assistantDy.getPkValue());
                }
                return null;
            default:
                return null;

        }
    }

    /**
     * 批量获取维度单据。
     */
    public static DynamicObject[] loadDimension(Object[] dimensionIds) {
        // Only the map's values are returned, so the caller cannot tell which id each record came
        // from.
        Map<Object, DynamicObject> dimensions = BusinessDataServiceHelper.loadFromCache(dimensionIds, "pa_dimension");
        return dimensions.values().toArray(new DynamicObject[0]);
    }

    /**
     * 批量获取维度单据。
     */
    public static Map<Object, DynamicObject> loadDimensionFromCache(Object[] dimensionIds) {
        return BusinessDataServiceHelper.loadFromCache(dimensionIds, "pa_dimension");
    }

    /**
     * 获取维度来源基础资料
     */
    public static String getDimensionSource(DynamicObject dimension) {
        // An empty string, not null, is the answer for a null dimension and for any type other
        // than database or assistant data.
        String baseEntityId = "";
        if (dimension == null) {
            return baseEntityId;
        }
        DimensionTypeEnum dimType = DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));
        switch (dimType) {
            case DATABASE:
                DynamicObject dimensionSource = dimension.getDynamicObject("dimensionsource");
                // For database dimensions the base entity is the number of the linked dimension
                // source record.
                baseEntityId = dimensionSource.getString("number");
                break;
            case ASSISTANTDATA:
                baseEntityId = "bos_assistantdata_detail";
                break;
            default:
        }
        return baseEntityId;
    }

    public static Map<String, DynamicObject> getDimensionsFromModelMap(Long analysisModelId) {
        // Dimensions come from the cached model's dimension_entry rows, keyed by each row's
        // dimension number.
        DynamicObject dyModel = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");
        DynamicObjectCollection dEntry = dyModel.getDynamicObjectCollection("dimension_entry");
        return dEntry.stream().collect(Collectors.toMap(
                (dynamicObject) -> {
                    return dynamicObject.getString("dimension.number");
                },
                (dynamicObject) -> {
                    return dynamicObject.getDynamicObject("dimension");
                },
                (a, b) -> a));
    }

    public static QFilter getNoDateTimeDimFilter() {
        // Builds the same filter as PAFilterHelper.dimensionTypeNotEqualsDateFilter.
        return new QFilter("dimensiontype", QCP.not_equals, DimensionTypeEnum.DATE.getCodeString());
    }

    public static QFilter getNoEnumDimFilter() {
        return new QFilter("dimensiontype", QCP.not_equals, DimensionTypeEnum.DENUMS.getCodeString());
    }

    public static QFilter getDefaultDimFilter() {
        // 基础资料/辅助资料/枚举/外部维度
        String[] types = new String[]{
                DimensionTypeEnum.DATABASE.getCodeString(),
                DimensionTypeEnum.ASSISTANTDATA.getCodeString(),
                DimensionTypeEnum.DENUMS.getCodeString(),
                DimensionTypeEnum.OTHER.getCodeString()
        };
        // Admits only the four listed type codes, so date dimensions and any other types are
        // excluded.
        return new QFilter("dimensiontype", QCP.in, types);
    }

    /**
     * Finds dimensions interchangeable with dimId. The search never returns dimId itself, requires
     * the same type, and for database dimensions also requires the same source and group. A null
     * result means dimId was not found in the cache.
     */
    public static QFilter getSpecialDimFilter(Long dimId) {
        DynamicObject dimDy = BusinessDataServiceHelper.loadSingleFromCache(dimId, "pa_dimension");
        if (dimDy == null) {
            return null;
        }
        QFilter baseFilter = new QFilter("id", QCP.not_equals, dimId);
        String dimType = dimDy.getString("dimensiontype");
        DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(dimType);
        switch (dimensionTypeEnum) {
            case DATABASE:
                baseFilter.and(new QFilter("dimensiontype", QCP.equals, DimensionTypeEnum.DATABASE.getCodeString()));
                String bdDimSrcId = dimDy.getString("dimensionsource_id");
                baseFilter.and(new QFilter("dimensionsource", QCP.equals, bdDimSrcId));
                long groupId = dimDy.getLong("group_id");
                // A group id of 0 means no group was set, so the group condition is skipped and
                // dimensions of any group with the same source match.
                if (groupId != 0L) {
                    baseFilter.and(new QFilter("group", QCP.equals, groupId));
                }
                break;
            case ASSISTANTDATA:
                baseFilter.and(new QFilter("dimensiontype", QCP.equals, DimensionTypeEnum.ASSISTANTDATA.getCodeString()));
                long assDimSrcId = dimDy.getLong("assistantsource_id");
                baseFilter.and(new QFilter("assistantsource", QCP.equals, assDimSrcId));
                break;
            case DENUMS:
                baseFilter.and(new QFilter("dimensiontype", QCP.equals, DimensionTypeEnum.DENUMS.getCodeString()));
                break;
            case OTHER:
                baseFilter.and(new QFilter("dimensiontype", QCP.equals, DimensionTypeEnum.OTHER.getCodeString()));
                break;
            // Types without a case, such as date, get only the exclusion of dimId itself, with no
            // type condition.
            default:
                break;
        }
        return baseFilter;
    }


}
