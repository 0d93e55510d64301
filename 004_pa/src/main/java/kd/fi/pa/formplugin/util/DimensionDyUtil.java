/*
 * Helpers that read dimension settings from dynamic objects. getDimensionSourceNumberFromDimension
 * chooses, by dimension type, the entity number a dimension's values come from together with
 * optional query filters. loopDoDimensionNecessity walks a model's dimension_entry rows and
 * applies a caller's function to each row's dimension, keying results by the row's necessity.
 * getDimensionTypeCodeFromNess uses it to look up the dimension type for one necessity.
 */
package kd.fi.pa.formplugin.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.DimensionTypeEnum;

import org.apache.commons.lang3.StringUtils;

public class DimensionDyUtil {

    /**
     * Returns null for a null object, an unknown type string, or a type other than database,
     * period or assistant data. Throws KDBizException naming the dimension when the source that
     * type needs is unset.
     */
    public static Tuple2<String, QFilter[]> getDimensionSourceNumberFromDimension(final DynamicObject dynamicObject) {
        if (dynamicObject == null) {
            return null;
        } else {
            DynamicObject dimensionsource = null;
            String dimensiontype = dynamicObject.getString("dimensiontype");
            DimensionTypeEnum anEnum = DimensionTypeEnum.getEnum(dimensiontype);
            QFilter[] qFilters = null;
            String name = dynamicObject.getString("name");
            String entity;
            if (anEnum == null) {
                return null;
            }
            switch (anEnum) {
                case DATABASE:
                case PERIOD:
                    // Database and period dimensions share one path: the entity is the number of
                    // the dimensionsource object.
                    dimensionsource = dynamicObject.getDynamicObject("dimensionsource");
                    if (dimensionsource == null) {
                        throw new KDBizException(String.format(ResManager.loadKDString("维度“%s”未设置维度来源。", "DimensionDyUtil_0", "fi-pa-formplugin", new Object[0]), name));
                    }

                    entity = dimensionsource.getString("number");
                    String typefield = dynamicObject.getString("typefield");
                    Object group = dynamicObject.get("group_id");
                    // A filter is added only when both typefield and group_id are set, e.g.
                    // typefield "type" with group 5 gives the filter type = 5; otherwise the
                    // filter array stays null.
                    if (StringUtils.isNotEmpty(typefield) && group != null) {
                        qFilters = new QFilter[]{new QFilter(typefield, "=", group)};
                    }
                    break;
                case ASSISTANTDATA:
                    dimensionsource = dynamicObject.getDynamicObject("assistantsource");
                    if (dimensionsource == null) {
                        throw new KDBizException(String.format(ResManager.loadKDString("维度“%s”未设置维度来源。", "DimensionDyUtil_0", "fi-pa-formplugin", new Object[0]), name));
                    }

                    // Assistant data always reads bos_assistantdata_detail, narrowed to the group
                    // whose id is the assistant source's id.
                    entity = "bos_assistantdata_detail";
                    qFilters = new QFilter[]{new QFilter("group", "=", dimensionsource.getLong("id"))};
                    break;
                default:
                    return null;
            }

            return new Tuple2<>(entity, qFilters);
        }
    }

    public static DimensionTypeEnum getDimensionTypeCodeFromNess(Long modelId, DimensionNecessityEnum dimensionNecessityEnum) {
        // The function converts each dimension's dimensiontype string into a DimensionTypeEnum
        // through getCode.
        Map<DimensionNecessityEnum, DimensionTypeEnum> dimensionTypeMap = loopDoDimensionNecessity(modelId, (dynamicObject) -> {
            String dimensiontype = (String)dynamicObject.get("dimensiontype");
            return DimensionTypeEnum.getCode(dimensiontype);
        });
        // Null when the model has no row of that necessity or cannot be loaded, since the helper
        // then returns an empty map.
        return dimensionTypeMap.get(dimensionNecessityEnum);
    }

    public static <T> Map<DimensionNecessityEnum, T> loopDoDimensionNecessity(Long modelId, Function<DynamicObject, T> function) {
        // The model is loaded from cache by id as pa_analysismodel before its rows are walked.
        DynamicObject dynamicObjects = BusinessDataServiceHelper.loadSingleFromCache(modelId, "pa_analysismodel");
        return loopDoDimensionNecessity(dynamicObjects, function);
    }

    public static <T> Map<DimensionNecessityEnum, T> loopDoDimensionNecessity(DynamicObject dynamicObjects, Function<DynamicObject, T> function) {
        if (dynamicObjects == null) {
            return Collections.emptyMap();
        } else {
            // Holds at most one result per necessity value.
            Map<DimensionNecessityEnum, T> map = new HashMap<>(3);
            DynamicObjectCollection dimension_entry = dynamicObjects.getDynamicObjectCollection("dimension_entry");

            for (DynamicObject dynamicObject : dimension_entry) {
                String necessity_dim = dynamicObject.getString("necessity_dim");
                DynamicObject dimension = dynamicObject.getDynamicObject("dimension");
                DimensionNecessityEnum anEnum = DimensionNecessityEnum.getEnum(necessity_dim);
                // Rows whose necessity_dim maps to no enum are skipped; when two rows share a
                // necessity, the later row's result replaces the earlier one.
                if (anEnum != null) {
                    T apply = function.apply(dimension);
                    map.put(anEnum, apply);
                }
            }

            return map;
        }
    }
}
