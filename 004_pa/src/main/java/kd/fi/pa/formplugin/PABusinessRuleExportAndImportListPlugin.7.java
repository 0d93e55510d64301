package kd.fi.pa.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.UploadListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.pa.enums.DimensionTypeEnum;

public class PABusinessRuleExportAndImportListPlugin extends AbstractListPlugin implements UploadListener {

    private static class ValidateException extends KDBizException {
        private static final long serialVersionUID = 6116024770916341768L;

        public ValidateException(String message) {
            super(message);
        }
    }

    /**
     * Derivation-rule step held as flat string arrays. Each entry group keeps its base entity,
     * group number and value in fixed column positions, and the conversion below depends on that
     * layout.
     */
    private static class ExtendDerivationRuleDynamicObject extends PABusinessRuleExportAndImportListPlugin.ExtendDynamicObject {
        private int stepIndex;
        private String name;
        private String[][] sendEntry;
        private String derivationMode;
        private String mappingMap;
        private String mappingMapType;
        private String mappingRelationShipNumber;
        private String[] sourceEntryEntity;
        private String[][] targetEntryEntity;
        private String[][] mtSourceEntryEntity;
        private String[][] mtTargetEntryEntity;
        private String[][] customEntryEntity;

        // Replaces the numbers of dimension values in the rule's entries with the ids of the matching base data
        @Override
        void numberConvertId(Map<String, PABusinessRuleExportAndImportListPlugin.BaseDataItem> baseDataItemMap, Map<String, DynamicObject> dimensionMap) {
            // In send rows, column 2 is the base entity, 3 the group number and 4 a JSON map keyed
            // by dimension value number. A row with no key or an empty column 4 is left untouched.
            if (this.sendEntry != null) {
                for (int i = 0; i < this.sendEntry.length; i++) {
                    String baseEntity = this.sendEntry[i][2];
                    String groupNumber = this.sendEntry[i][3];
                    // A group number without a base entity is resolved through
                    // bos_assistantdata_detail.
                    String key = StringUtils.isNotEmpty(baseEntity) ? baseEntity :
                            (StringUtils.isNotEmpty(groupNumber) ? "bos_assistantdata_detail" : null);
                    if (StringUtils.isNotEmpty(key) && !StringUtils.isEmpty(this.sendEntry[i][4])) {
                        PABusinessRuleExportAndImportListPlugin.BaseDataItem baseDataItem = baseDataItemMap.get(key);
                        // An entity that is referenced but has no item fails the whole import
                        // rather than skipping the row.
                        if (baseDataItem == null) {
                            throw new ValidateException(String.format(ResManager.loadKDString("业务规则：推导规则%1$s发送方值范围第%2$d行，维度值找不到对应的基础资料。",
                                    "PABusinessRuleExportAndImportListPlugin_19", "fi-pa-formplugin"
                                    , new Object[0]), this.name, i + 1));
                        }

                        // Only the keys are rewritten and the values carry over. For example, if
                        // number "A01" resolves to id 1001, {"A01":"v"} becomes {"1001":"v"}.
                        Map<String, String> numberMap = JSON.parseObject(this.sendEntry[i][4],
                                new TypeReference<Map<String, String>>() {
                                });
                        Map<String, String> idMap = new HashMap<>(numberMap.size());
                        // This effectively final copy lets the lambda report the 1-based row
                        // number.
                        int finalI = i;
                        // An unknown number throws out of forEach before column 4 is written, so
                        // the row is never half converted.
                        numberMap.forEach((k, v) -> {
                            Object id = baseDataItem.numberToIdMap.get(k);
                            if (id == null) {
                                throw new ValidateException(String.format(ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：发送方值范围第%3$s行找不到编号为%4$s的维度值。",
                                        "PABusinessRuleExportAndImportListPlugin_18", "fi-pa-formplugin"
                                        , new Object[0]), this.stepIndex, this.name, finalI + 1, k));
                            }
                            // If two numbers resolve to the same id, the later entry in iteration
                            // order overwrites the earlier value.
                            idMap.put(String.valueOf(id), v);
                        });
                        this.sendEntry[i][4] = JSON.toJSONString(idMap);
                    }

                }
            }
            // Target rows use a different layout: column 3 is the base entity, 4 the group number
            // and 2 a single default value number, which is replaced in place by its id.
            if (this.targetEntryEntity != null) {
                for (int i = 0; i < this.targetEntryEntity.length; i++) {
                    String baseEntity = this.targetEntryEntity[i][3];
                    String groupNumber = this.targetEntryEntity[i][4];
                    String key = StringUtils.isNotEmpty(baseEntity) ? baseEntity :
                            (StringUtils.isNotEmpty(groupNumber) ? "bos_assistantdata_detail" : null);
                    if (StringUtils.isNotEmpty(key) && !StringUtils.isEmpty(this.targetEntryEntity[i][2])) {
                        PABusinessRuleExportAndImportListPlugin.BaseDataItem baseDataItem = baseDataItemMap.get(key);
                        if (baseDataItem == null) {
                            throw new ValidateException(String.format(ResManager.loadKDString("业务规则：推导规则%1$s目标维度第%2$d行，默认值找不到对应的基础资料。",
                                    "PABusinessRuleExportAndImportListPlugin_21", "fi-pa-formplugin"
                                    , new Object[0]), this.name, i + 1));
                        }
                        Object id = baseDataItem.numberToIdMap.get(this.targetEntryEntity[i][2]);
                        if (id == null) {
                            throw new ValidateException(String.format(ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：接收方赋值到目标维度第%3$s行找不到编号为%4$s的默认值。",
                                    "PABusinessRuleExportAndImportListPlugin_20", "fi-pa-formplugin"
                                    , new Object[0]), this.stepIndex, this.name, i + 1, this.targetEntryEntity[i][2]));
                        }
                        this.targetEntryEntity[i][2] = String.valueOf(id);
                    }
                }
            }
            // In mapping-target rows, column 5 is the base entity, 6 the group number and 4 the
            // default value number. Here the base-data item must exist whenever the row has a key,
            // even if the default is empty.
            if (this.mtTargetEntryEntity != null) {
                for (int i = 0; i < this.mtTargetEntryEntity.length; i++) {
                    String baseEntity = this.mtTargetEntryEntity[i][5];
                    String groupNumber = this.mtTargetEntryEntity[i][6];
                    String key = StringUtils.isNotEmpty(baseEntity) ? baseEntity :
                            (StringUtils.isNotEmpty(groupNumber) ? "bos_assistantdata_detail" : null);
                    if (StringUtils.isNotEmpty(key)) {
                        PABusinessRuleExportAndImportListPlugin.BaseDataItem baseDataItem = baseDataItemMap.get(key);
                        if (baseDataItem == null) {
                            throw new ValidateException(String.format(ResManager.loadKDString("业务规则：推导规则%1$s赋值到目标维度第%2$d行，默认值找不到对应的基础资料。",
                                    "PABusinessRuleExportAndImportListPlugin_22", "fi-pa-formplugin"
                                    , new Object[0]), this.name, i + 1));
                        }
                        if (StringUtils.isNotEmpty(this.mtTargetEntryEntity[i][4])) {
                            String number = this.mtTargetEntryEntity[i][4];
                            Object id = baseDataItem.numberToIdMap.get(number);
                            if (id == null) {
                                throw new ValidateException(String.format(ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：接收方赋值到目标维度第%3$s行找不到编号为%4$s的默认值。",
                                        "PABusinessRuleExportAndImportListPlugin_20", "fi-pa-formplugin"
                                        , new Object[0]), this.stepIndex, this.name, i + 1, number));
                            }
                            this.mtTargetEntryEntity[i][4] = String.valueOf(id);
                        }
                    }
                }
            }
            // In custom rows, column 1 is a serialized FilterCondition, column 6 the target
            // dimension number and column 11 its default value number.
            if (this.customEntryEntity != null) {
                for (int i = 0; i < this.customEntryEntity.length; i++) {
                    String filterConditionStr = this.customEntryEntity[i][1];
                    FilterCondition filterCondition = SerializationUtils.fromJsonString(filterConditionStr
                            , FilterCondition.class);
                    List<SimpleFilterRow> filterRowList = filterCondition.getFilterRow();
                    for (SimpleFilterRow filterRow : filterRowList) {
                        String fieldName = filterRow.getFieldName();
                        // Only fields shaped "<dimension number>.id" carry base-data values. Other
                        // filter rows pass through unchanged.
                        if (fieldName.endsWith(".id")) {
                            String[] fields = fieldName.split("\\.");
                            if (fields.length > 0) {
                                String dimNumber = fields[0];
                                DynamicObject dimObj = dimensionMap.get(dimNumber);
                                if (dimObj == null) {
                                    throw new ValidateException(String.format(ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：自定义条件第%3$s行找不到编号为%4$s的字段，请检查过滤条件配置。",
                                            "PABusinessRuleExportAndImportListPlugin_44", "fi-pa-formplugin"
                                            , new Object[0]), this.stepIndex, this.name, i + 1, dimNumber));
                                }
                                // A dimension whose type yields no entity number finds no item in
                                // the map, so it ends in the error in the else branch.
                                String entityNumber = achieveBaseEntity(dimObj);
                                BaseDataItem baseDataItem = baseDataItemMap.get(entityNumber);
                                List<FilterValue> filterValueList = filterRow.getBaseDataIds();
                                // A row whose entity resolves but that has no selected values is
                                // kept as is. Only a missing entity is an error.
                                if (baseDataItem != null && CollectionUtils.isNotEmpty(filterValueList)) {
                                    for (FilterValue filterValue : filterValueList) {
                                        // Lookup keys are strings, so the stored value is turned
                                        // into text before matching.
                                        String number = String.valueOf(filterValue.getValue());
                                        Object id = baseDataItem.numberToIdMap.get(number);
                                        if (id == null) {
                                            throw new ValidateException(String.format(ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：自定义条件第%3$s行找不到编号为%4$s的字段来源基础资料类型为%5$s编号为%6$s的数据，请检查过滤条件配置。",
                                                    "PABusinessRuleExportAndImportListPlugin_48", "fi-pa-formplugin"
                                                    , new Object[0]), this.stepIndex, this.name, i + 1, dimNumber, entityNumber, number));
                                        }
                                        // Values are swapped in place on the parsed condition and
                                        // take effect only through the re-serialization below.
                                        filterValue.setValue(String.valueOf(id));
                                    }
                                } else {
                                    if (baseDataItem == null) {
                                        throw new ValidateException(String.format(ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：自定义条件第%3$d行，过滤条件维度编号为%4$s找不到对应的基础资料。",
                                                "PABusinessRuleExportAndImportListPlugin_54", "fi-pa-formplugin"
                                                , new Object[0]), this.stepIndex, this.name, i + 1, dimNumber));
                                    }
                                }
                            }
                        }
                    }
                    // The condition is written back even when nothing changed, so column 1 always
                    // ends up in the serializer's format.
                    this.customEntryEntity[i][1] = SerializationUtils.toJsonString(filterCondition);
                    // The default is converted only when present. If the target dimension's type
                    // yields no entity number, the default keeps its original text.
                    if (StringUtils.isNotEmpty(this.customEntryEntity[i][11])) {
                        String targetDimNumber = this.customEntryEntity[i][6];
                        DynamicObject dimObj = dimensionMap.get(targetDimNumber);
                        if (dimObj == null) {
                            throw new ValidateException(String.format(ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：自定义条件第%3$s行找不到编号为%4$s的维度，请检查目标单维度。",
                                    "PABusinessRuleExportAndImportListPlugin_53", "fi-pa-formplugin"
                                    , new Object[0]), this.stepIndex, this.name, i + 1, targetDimNumber));
                        }
                        String entityNumber = achieveBaseEntity(dimObj);
                        if (StringUtils.isNotEmpty(entityNumber)) {
                            BaseDataItem baseDataItem = baseDataItemMap.get(entityNumber);
                            if (baseDataItem == null) {
                                throw new ValidateException(String.format(ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：自定义条件第%3$d行，目标维度编号为%4$s找不到对应的基础资料。",
                                        "PABusinessRuleExportAndImportListPlugin_52", "fi-pa-formplugin"
                                        , new Object[0]), this.stepIndex, this.name, i + 1, targetDimNumber));
                            }
                            Object id = baseDataItem.numberToIdMap.get(this.customEntryEntity[i][11]);
                            if (id == null) {
                                throw new ValidateException(String.format(ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：自定义条件第%3$s行找不到编号为%4$s的默认值。",
                                        "PABusinessRuleExportAndImportListPlugin_51", "fi-pa-formplugin"
                                        , new Object[0]), this.stepIndex, this.name, i + 1, this.customEntryEntity[i][11]));
                            }
                            this.customEntryEntity[i][11] = String.valueOf(id);
                        }
                    }

                }
            }
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String[][] getSendEntry() {
            return sendEntry;
        }

        public void setSendEntry(String[][] sendEntry) {
            this.sendEntry = sendEntry;
        }

        public String getDerivationMode() {
            return derivationMode;
        }

        public void setDerivationMode(String derivationMode) {
            this.derivationMode = derivationMode;
        }

        public String getMappingMap() {
            return mappingMap;
        }

        public void setMappingMap(String mappingMap) {
            this.mappingMap = mappingMap;
        }

        public String getMappingMapType() {
            return mappingMapType;
        }

        public void setMappingMapType(String mappingMapType) {
            this.mappingMapType = mappingMapType;
        }

        public String getMappingRelationShipNumber() {
            return mappingRelationShipNumber;
        }

        public void setMappingRelationShipNumber(String mappingRelationShipNumber) {
            this.mappingRelationShipNumber = mappingRelationShipNumber;
        }

        public String[] getSourceEntryEntity() {
            return sourceEntryEntity;
        }

        public void setSourceEntryEntity(String[] sourceEntryEntity) {
            this.sourceEntryEntity = sourceEntryEntity;
        }

        public String[][] getTargetEntryEntity() {
            return targetEntryEntity;
        }

        public void setTargetEntryEntity(String[][] targetEntryEntity) {
            this.targetEntryEntity = targetEntryEntity;
        }

        public String[][] getMtSourceEntryEntity() {
            return mtSourceEntryEntity;
        }

        public void setMtSourceEntryEntity(String[][] mtSourceEntryEntity) {
            this.mtSourceEntryEntity = mtSourceEntryEntity;
        }

        public String[][] getMtTargetEntryEntity() {
            return mtTargetEntryEntity;
        }

        public void setMtTargetEntryEntity(String[][] mtTargetEntryEntity) {
            this.mtTargetEntryEntity = mtTargetEntryEntity;
        }

        public int getStepIndex() {
            return stepIndex;
        }

        public void setStepIndex(int stepIndex) {
            this.stepIndex = stepIndex;
        }
    }

    private static class ExtendShareRuleDynamicObject extends PABusinessRuleExportAndImportListPlugin.ExtendDynamicObject {

        private static final long serialVersionUID = 5282475696874233941L;

        private int stepIndex;
        private String name;
        private String[] shareMeasureNumbers;
        private String[][] sendEntryEntity;
        private String receiveRule;
        private String shareFactorNumber;
        private String measureNumber;
        private String sendRateType;
        private BigDecimal sendRate;
        private String fasIndexSendRateNumber;
        private String fasIndexNumber;
        private String tailDifferenceType;
        private String accountFilter;
        private String[] relationGroupDimNumbers;
        private Boolean addShareFlag;
        private String negativeShareFactorType;
        private String zeroShareFactorType;
        private String[][] receiveEntryEntity;
        private boolean inputRatioBox;
        private String[][] saveSubFlexData;
        private boolean limitBox;
        private String limitType;
        private String[][] saveSubLimit;
        private String[][] flagEntryEntity;

        @Override
        String serializeKey() {
            return "sharerule:";
        }

        @Override
        Map<String, PABusinessRuleExportAndImportListPlugin.BaseDataItem> achieveBaseData(DynamicObject analysisModel, boolean isId) {
            DynamicObjectCollection dimEntryCols = analysisModel.getDynamicObjectCollection("dimension_entry");
            // toMap throws IllegalStateException on a duplicate key, so a model that lists the
            // same dimension number twice fails here.
            Map<String, DynamicObject> dimensionMap = dimEntryCols.stream().map(rowData -> rowData
                    .getDynamicObject("dimension")).collect(Collectors.toMap(
                    dimObj -> dimObj.getString("number"), dimObj -> dimObj));
            Map<String, PABusinessRuleExportAndImportListPlugin.BaseDataItem> baseDataItemMap = new HashMap<>(10);
            // Send rows are processed before the single-number fields and receive rows after them.
            // Each step only adds to the shared map, so existing items keep the filter they were
            // created with.
            processSendAndReceive(this.sendEntryEntity, dimensionMap, baseDataItemMap, isId, true);
            // Index lookups are limited to the model's analysis system. Share factors get no
            // filter.
            long systemId = analysisModel.getLong("analysis_system.id");
            // 分摊规则，系数来源指标
            if (!isId && StringUtils.isNotEmpty(this.fasIndexSendRateNumber)) {
                // Both index fields share one "pa_fasindex" item, and whichever creates it sets
                // the filter; both use the same system filter. These three single numbers are
                // added only when isId is false.
                BaseDataItem baseDataItem = baseDataItemMap.computeIfAbsent("pa_fasindex", k -> new BaseDataItem(new HashMap<>(10)
                        , new QFilter("system", "=", systemId)));
                baseDataItem.numberToIdMap.put(this.fasIndexSendRateNumber, null);
            }
            // 分摊规则，系数
            if (!isId && StringUtils.isNotEmpty(this.shareFactorNumber)) {
                BaseDataItem baseDataItem = baseDataItemMap.computeIfAbsent("pa_sharefactor"
                        , k -> new BaseDataItem(new HashMap<>(10), null));
                baseDataItem.numberToIdMap.put(this.shareFactorNumber, null);
            }
            if (!isId && StringUtils.isNotEmpty(this.fasIndexNumber)) {
                BaseDataItem baseDataItem = baseDataItemMap.computeIfAbsent("pa_fasindex", k -> new BaseDataItem(new HashMap<>(10)
                        , new QFilter("system", "=", systemId)));
                baseDataItem.numberToIdMap.put(this.fasIndexNumber, null);
            }

            processSendAndReceive(this.receiveEntryEntity, dimensionMap, baseDataItemMap, isId, false);
            processDetailsAndLimit(this.saveSubFlexData, dimensionMap, baseDataItemMap, isId, true);
            processDetailsAndLimit(this.saveSubLimit, dimensionMap, baseDataItemMap, isId, false);
            processFlagEntry(this.flagEntryEntity, dimensionMap, baseDataItemMap, isId);
            return baseDataItemMap;
        }

        /**
         * Database and period dimensions take their entity number from the dimension source id,
         * and assistant-data dimensions from bos_assistantdata_detail. Any other type returns
         * null.
         */
        private String achieveBaseEntity(DynamicObject dimObj) {
            DimensionTypeEnum dimType = DimensionTypeEnum.getEnum(dimObj.getString("dimensiontype"));
            String entityNumber = null;
            switch (dimType) {
                case DATABASE:
                case PERIOD:
                    entityNumber = dimObj.getDynamicObject("dimensionsource").getString("id");
                    break;
                case ASSISTANTDATA:
                    entityNumber = "bos_assistantdata_detail";
                    break;
                default:
                    break;
            }
            return entityNumber;
        }

        /**
         * Reverses the number-to-id direction over the same five entry groups that achieveBaseData
         * collects from. The flex details and limit rows share one routine, told apart by the
         * boolean.
         */
        @Override
        void idConvertNumber(Map<String, PABusinessRuleExportAndImportListPlugin.BaseDataItem> baseDataItemMap
                , Map<String, DynamicObject> dimensionMap) {
            sendAndReceiveIdConvertNumber(this.sendEntryEntity, baseDataItemMap);
            sendAndReceiveIdConvertNumber(this.receiveEntryEntity, baseDataItemMap);
            detailsAndLimitIdConvertNumber(this.saveSubFlexData, baseDataItemMap, dimensionMap, true);
            detailsAndLimitIdConvertNumber(this.saveSubLimit, baseDataItemMap, dimensionMap, false);
            flagIdConvertNumber(this.flagEntryEntity, baseDataItemMap, dimensionMap);
        }
    }
}
