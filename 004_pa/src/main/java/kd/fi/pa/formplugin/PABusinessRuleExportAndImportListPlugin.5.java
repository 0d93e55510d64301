package kd.fi.pa.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.control.events.UploadListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.pa.model.impl.PADimensionModel;

public class PABusinessRuleExportAndImportListPlugin extends AbstractListPlugin implements UploadListener {


    private static class ExtendDerivationRuleDynamicObject extends ExtendDynamicObject {

        /**
         * 派生规则表头分录(发送者)
         */
        private String[][] sendEntry;
        /**
         * 派生规则表头分录(接收者)
         */
        private String[][] targetEntryEntity;
        /**
         * 派生规则表头分录(多元参照)
         */
        private String[][] mtTargetEntryEntity;
        /**
         * 自定义表达式
         */
        private String[][] customEntryEntity;

        /**
         * Replaces the base data ids held in the entries with the matching base data numbers.
         */
        @Override
        void idConvertNumber(Map<String, BaseDataItem> baseDataItemMap, Map<String, DynamicObject> dimensionMap) {
            if (sendEntry != null) {
                for (int i = 0; i < sendEntry.length; i++) {
                    String baseEntity = sendEntry[i][2];
                    String groupNumber = sendEntry[i][3];
                    // The base entity column wins. When only a group number is set, the row
                    // resolves against bos_assistantdata_detail. When neither is set the key is
                    // null and the row is left unchanged.
                    String key = StringUtils.isNotEmpty(baseEntity) ? baseEntity : StringUtils.isNotEmpty(groupNumber) ? "bos_assistantdata_detail" : null;
                    if (StringUtils.isNotEmpty(key)) {
                        BaseDataItem baseDataItem = baseDataItemMap.get(key);
                        if (baseDataItem != null && StringUtils.isNotEmpty(sendEntry[i][4])) {
                            // Column 4 holds a JSON object keyed by base data id. Only the keys
                            // are translated to numbers; each value is carried over unchanged.
                            Map<String, String> idMap = JSON.parseObject(sendEntry[i][4], new TypeReference<Map<String, String>>() {});
                            Map<String, String> numberMap = new HashMap<>(idMap.size());
                            boolean isString = PADimensionModel.isStringPrimaryKeyType(key);
                            idMap.forEach((k, v) -> {
                                // JSON object keys always arrive as strings. Unless the entity
                                // uses string primary keys, they must become Long to match the key
                                // type of idToNumberMap. A non-numeric id here throws
                                // NumberFormatException.
                                Object id = isString ? k : Long.valueOf(k);
                                numberMap.put(baseDataItem.idToNumberMap.get(id), v);
                            });
                            sendEntry[i][4] = JSON.toJSONString(numberMap);
                        }
                    }
                }
            }

            // Column layout in this entry: 2 is the id, 3 is the base entity and 4 is the group
            // number.
            if (targetEntryEntity != null) {
                for (int i = 0; i < targetEntryEntity.length; i++) {
                    String baseEntity = targetEntryEntity[i][3];
                    String groupNumber = targetEntryEntity[i][4];
                    String key = StringUtils.isNotEmpty(baseEntity) ? baseEntity : StringUtils.isNotEmpty(groupNumber) ? "bos_assistantdata_detail" : null;
                    if (StringUtils.isNotEmpty(key)) {
                        BaseDataItem baseDataItem = baseDataItemMap.get(key);
                        if (baseDataItem != null && StringUtils.isNotEmpty(targetEntryEntity[i][2])) {
                            boolean isString = PADimensionModel.isStringPrimaryKeyType(key);
                            Object id = isString ? targetEntryEntity[i][2] : Long.valueOf(targetEntryEntity[i][2]);
                            String number = baseDataItem.idToNumberMap.get(id);
                            // An id with no entry in the map is written back as null.
                            targetEntryEntity[i][2] = number;
                        }
                    }
                }
            }

            // Column layout in this entry: 4 is the id, 5 is the base entity and 6 is the group
            // number.
            if (mtTargetEntryEntity != null) {
                for (int i = 0; i < mtTargetEntryEntity.length; i++) {
                    String baseEntity = mtTargetEntryEntity[i][5];
                    String groupNumber = mtTargetEntryEntity[i][6];
                    String key = StringUtils.isNotEmpty(baseEntity) ? baseEntity : StringUtils.isNotEmpty(groupNumber) ? "bos_assistantdata_detail" : null;
                    if (StringUtils.isNotEmpty(key)) {
                        BaseDataItem baseDataItem = baseDataItemMap.get(key);
                        if (baseDataItem != null && StringUtils.isNotEmpty(mtTargetEntryEntity[i][4])) {
                            boolean isString = PADimensionModel.isStringPrimaryKeyType(key);
                            Object id = isString ? mtTargetEntryEntity[i][4] : Long.valueOf(mtTargetEntryEntity[i][4]);
                            String number = baseDataItem.idToNumberMap.get(id);
                            mtTargetEntryEntity[i][4] = number;
                        }
                    }
                }
            }

            // Column 1 holds a serialized FilterCondition. Column 6 names the target dimension,
            // and column 11 holds an id of that dimension's base entity.
            if (customEntryEntity != null) {
                for (int i = 0; i < customEntryEntity.length; i++) {
                    String filterConditionStr = customEntryEntity[i][1];
                    FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(filterConditionStr, FilterCondition.class);
                    List<SimpleFilterRow> filterRowList = filterCondition.getFilterRow();
                    for (SimpleFilterRow filterRow : filterRowList) {
                        String fieldName = filterRow.getFieldName();
                        // Only rows whose field ends in ".id" carry base data ids. The first path
                        // segment is the dimension number; for example, "dept.id" looks up
                        // dimension "dept".
                        if (fieldName.endsWith(".id")) {
                            String[] fields = fieldName.split("\\.");
                            if (fields.length > 0) {
                                String dimNumber = fields[0];
                                DynamicObject dimObj = dimensionMap.get(dimNumber);
                                if (dimObj != null) {
                                    String entityNumber = achieveBaseEntity(dimObj);
                                    BaseDataItem baseDataItem = baseDataItemMap.get(entityNumber);
                                    boolean isString = PADimensionModel.isStringPrimaryKeyType(entityNumber);
                                    List<FilterValue> filterValueList = filterRow.getBaseDataIds();
                                    if (baseDataItem != null && CollectionUtils.isNotEmpty(filterValueList)) {
                                        for (FilterValue filterValue : filterValueList) {
                                            // A filter value may hold a number or a string. It is
                                            // turned into text first so that the same key-type
                                            // rule as above applies.
                                            String idStr = String.valueOf(filterValue.getValue());
                                            Object id = isString ? idStr : Long.valueOf(idStr);
                                            String number = baseDataItem.idToNumberMap.get(id);
                                            filterValue.setValue(number);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The condition is serialized back even when no row matched, so every row of
                    // this column is rewritten.
                    customEntryEntity[i][1] = SerializationUtils.toJsonString(filterCondition);

                    // Column 11 is translated through the base entity of the dimension in column
                    // 6, not through a column of its own.
                    if (StringUtils.isNotEmpty(customEntryEntity[i][11])) {
                        String targetDimNumber = customEntryEntity[i][6];
                        DynamicObject dimObj = dimensionMap.get(targetDimNumber);
                        if (dimObj != null) {
                            String entityNumber = achieveBaseEntity(dimObj);
                            if (StringUtils.isNotEmpty(entityNumber)) {
                                BaseDataItem baseDataItem = baseDataItemMap.get(entityNumber);
                                if (baseDataItem != null) {
                                    boolean isString = PADimensionModel.isStringPrimaryKeyType(entityNumber);
                                    Object id = isString ? customEntryEntity[i][11] : Long.valueOf(customEntryEntity[i][11]);
                                    String number = baseDataItem.idToNumberMap.get(id);
                                    customEntryEntity[i][11] = number;
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
