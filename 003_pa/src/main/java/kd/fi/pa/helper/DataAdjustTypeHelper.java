/*
 * Reads the data-adjust-type record (entity pa_dataadjusttype) and pulls out the settings kept per
 * analysis model in its entryentity rows. queryModelSetting copies the matching entry's dimension
 * ids, measure ids and condition JSON into a DataAdjustTypeDTO. getConditionQFilter fetches only
 * the condition JSON and compiles it into an ORM QFilter bound to an entity's metadata. Both
 * methods take the same two ids and return an empty result, an unfilled DTO or null, when either
 * id is null or the type id is 0. The class keeps no state besides its logger.
 */
package kd.fi.pa.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.dto.DataAdjustTypeDTO;
import kd.fi.pa.model.anamodel.AnalysisModelTable;

public class DataAdjustTypeHelper {

    private static final Log logger = LogFactory.getLog(DataAdjustTypeHelper.class);

    public DataAdjustTypeHelper() {
    }

    /**
     * The DTO stays unfilled when no entry references analModelId, when an id is null, or when the
     * type id is 0, so callers cannot tell these cases apart from the DTO alone.
     */
    public static DataAdjustTypeDTO queryModelSetting(Long dataAdjustTypeId, Long analModelId) {
        DataAdjustTypeDTO result = new DataAdjustTypeDTO();
        if (analModelId != null && dataAdjustTypeId != null && dataAdjustTypeId != 0) {
            String selectFields = "id, analysissystem.id, entryentity.analmodel, entryentity.dimension, entryentity.measure, entryentity.checkcondition_tag";
            // Loads only the listed fields: each entry row carries the model reference, the two
            // multi-select lists and the condition JSON.
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(dataAdjustTypeId, "pa_dataadjusttype", selectFields);
            DynamicObjectCollection collection = obj.getDynamicObjectCollection("entryentity");

            for (DynamicObject dynamicObject : collection) {
                Long id =  dynamicObject.getLong("analmodel_id");
                // Only the first entry for the given model is used, because the break below skips
                // any later entry with the same model id.
                if (!analModelId.equals(id)){
                    continue;
                }
                List<Long> dimensionIds = new ArrayList<>();
                Object mulDimension = dynamicObject.get("dimension");
                // A missing multi-select leaves an empty list rather than null. Each element is a
                // link row whose fbasedataid holds the selected record, so the id is read from
                // there.
                if (mulDimension != null) {
                    dimensionIds = ((MulBasedataDynamicObjectCollection) mulDimension).stream().map(dy -> dy.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                }
                List<Long> measureIds = new ArrayList();
                Object mulMeasure = dynamicObject.get("measure");
                if (mulMeasure != null) {
                    measureIds = ((MulBasedataDynamicObjectCollection) mulMeasure).stream().map(dy -> dy.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                }
                String conditionJson = dynamicObject.getString("checkcondition_tag");
                result.setPriorDimensions(dimensionIds);
                result.setPriorMeasures(measureIds);
                result.setDataFilter(conditionJson);
                break;
            }
            return result;
        } else {
            return result;
        }
    }

    /**
     * Returns null when an id is null, the type id is 0, no row matches, or the stored condition
     * is blank. Otherwise the JSON is compiled against entityNumber, or against the model's detail
     * entity when entityNumber is empty.
     */
    public static QFilter getConditionQFilter(String entityNumber, Long dataAdjustTypeId, Long analModelId) {
        logger.info("into getConditionQFilter method, entityNumber：" + entityNumber + ", dataAdjustTypeId: " + dataAdjustTypeId + ", analModelId:" + analModelId);
        QFilter qFilter = null;
        if (analModelId != null && dataAdjustTypeId != null && dataAdjustTypeId != 0) {
            String conditionJson = "";
            QFilter idFilter = new QFilter("id", "=", dataAdjustTypeId);
            QFilter modelFilter = new QFilter("entryentity.analmodel", "=", analModelId);
            // Both filters apply together, so a row must belong to the given type and come from an
            // entry that points at the given model.
            QFilter[] filters = new QFilter[]{idFilter, modelFilter};
            String selectFields = "id, analysissystem.id, entryentity.analmodel, entryentity.checkcondition_tag";
            DataSet dataSet = QueryServiceHelper.queryDataSet("Pa.DataAdjustTypeHelper", "pa_dataadjusttype", selectFields, filters, (String)null);
            //取第一条
            Throwable primaryError = null;

            // The DataSet is closed on every path. If reading fails, any error from closing is
            // attached as suppressed to the first error, so the first error is the one thrown.
            try {
                if (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    conditionJson = row.getString("entryentity.checkcondition_tag");
                }
            } catch (Throwable error) {
                primaryError = error;
                throw error;
            } finally {
                if (dataSet != null) {
                    if (primaryError != null) {
                        try {
                            dataSet.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        dataSet.close();
                    }
                }

            }
            logger.info("conditionJson：" + conditionJson);
            if (StringUtils.isNotBlank(conditionJson)) {
                if (StringUtils.isEmpty(entityNumber)) {
                    if (ObjectUtils.isEmpty(analModelId)) {
                        throw new KDBizException("");
                    }
                    // With no entity given, the detail entity number is derived from the analysis
                    // model, so the condition's fields are resolved against that model's detail
                    // table.
                    DynamicObject analysisModel = BusinessDataServiceHelper.loadSingle(analModelId, MetadataServiceHelper.getDataEntityType("pa_analysismodel"));
                    AnalysisModelTable analysisModelTable = new AnalysisModelTable(analysisModel);
                    entityNumber = analysisModelTable.buildDetailEntityNum();
                }

                // The stored JSON is deserialized into a FilterCondition, and FilterBuilder needs
                // the target entity's metadata to turn that condition into a QFilter.
                FilterCondition filterCondition = SerializationUtils.fromJsonString(conditionJson, FilterCondition.class);
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
                FilterBuilder filterBuilder = new FilterBuilder(mainEntityType, filterCondition);
                filterBuilder.buildFilter(false);
                qFilter = filterBuilder.getQFilter();
                logger.info("qFilter：" + qFilter);
            }

            return qFilter;
        } else {
            return qFilter;
        }
    }

}
