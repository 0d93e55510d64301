package kd.fi.pa.formplugin;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.UploadListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;

import org.apache.commons.io.IOUtils;

public class PABusinessRuleExportAndImportListPlugin extends AbstractListPlugin implements UploadListener {

    private static class ValidateException extends KDBizException {

        private static final long serialVersionUID = 6116024770916341768L;

        public ValidateException(String message) {
            super(message);
        }
    }

    private static class BizRuleDataExportAndImportHandler {

        OperationResult importData(String url, Long orgId) {
            TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();

            InputStream is = null;
            List<String> contents;
            try {
                is = tempFileCache.getInputStream(url);
                contents = IOUtils.readLines(is, StandardCharsets.UTF_8);
            } catch (Throwable e) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("业务规则导入数据失败：%s。",
                                "PABusinessRuleExportAndImportListPlugin_4", "fi-pa-formplugin"),
                        e.getMessage()));
            } finally {
                IOUtils.closeQuietly(is);
            }

            if (contents.isEmpty()) {
                return null;
            }

            ExtendDynamicObject[] steps = new ExtendDynamicObject[contents.size() - 1];
            ExtendBizRuleDynamicObject bizRuleObj = null;
            int stepIndex = 0;
            for (String content : contents) {
                if (StringUtils.isNotEmpty(content)) {
                    // each line is "<serialize key>:<base64 data>"
                    int index = content.indexOf(':') + 1;
                    String serializeKey = content.substring(0, index);
                    String dataStr = content.substring(index);
                    try {
                        switch (serializeKey) {
                            case "bizrule:":
                                bizRuleObj = (ExtendBizRuleDynamicObject) SerializationUtils
                                        .deSerializeFromBase64(dataStr);
                                break;
                            case "derivationrule:":
                                ExtendDerivationRuleDynamicObject derivationRuleDynamicObject = (ExtendDerivationRuleDynamicObject) SerializationUtils
                                        .deSerializeFromBase64(dataStr);
                                steps[stepIndex++] = derivationRuleDynamicObject;
                                derivationRuleDynamicObject.setStepIndex(stepIndex);
                                break;
                            case "sharerule:":
                                ExtendShareRuleDynamicObject shareRuleDynamicObject = (ExtendShareRuleDynamicObject) SerializationUtils
                                        .deSerializeFromBase64(dataStr);
                                steps[stepIndex++] = shareRuleDynamicObject;
                                shareRuleDynamicObject.setStepIndex(stepIndex);
                                break;
                            case "generaterule:":
                                ExtendGenerateRuleDynamicObject generateruleDynamicObject = (ExtendGenerateRuleDynamicObject) SerializationUtils
                                        .deSerializeFromBase64(dataStr);
                                steps[stepIndex++] = generateruleDynamicObject;
                                generateruleDynamicObject.setStepIndex(stepIndex);
                                break;
                            default:
                                throw new ValidateException(String.format(ResManager.loadKDString(
                                        "无法解析导入的文件，请检查文件内容是否被修改过。",
                                        "PABusinessRuleExportAndImportListPlugin_5",
                                        "fi-pa-formplugin"),serializeKey));
                        }
                    } catch (RuntimeException e) {
                        throw new ValidateException(String.format(ResManager.loadKDString(
                                "无法解析导入的文件，请检查文件内容是否被修改过。",
                                "PABusinessRuleExportAndImportListPlugin_5",
                                "fi-pa-formplugin"),serializeKey));
                    }
                }
            }

            if (bizRuleObj == null) {
                throw new KDBizException("data loss");
            }

            List<Object> systemIdList = QueryServiceHelper.queryPrimaryKeys("pa_anasystemsetting",
                    new QFilter[]{new QFilter("number", "=", bizRuleObj.getAnalysisSystemNumber())}, null, 1);
            if (systemIdList.size() != 1) {
                throw new ValidateException(String.format(
                        ResManager.loadKDString("当前系统中找不到编号为%s的分析体系，请检查分析体系配置。",
                                "PABusinessRuleExportAndImportListPlugin_6", "fi-pa-formplugin"),
                        bizRuleObj.getAnalysisSystemNumber()));
            }
            Object systemId = systemIdList.get(0);
            DynamicObject analysisModel = BusinessDataServiceHelper.loadSingleFromCache("pa_analysismodel",
                    new QFilter[]{new QFilter("analysis_system", "=", systemId),
                            new QFilter("number", "=", bizRuleObj.getAnalysisModelNumber())});
            if (analysisModel == null) {
                throw new ValidateException(String.format(
                        ResManager.loadKDString("当前系统中找不到编号为%s的分析模型，请检查分析模型配置。",
                                "PABusinessRuleExportAndImportListPlugin_7", "fi-pa-formplugin"),
                        bizRuleObj.getAnalysisModelNumber()));
            }

            Map<String, BaseDataItem> baseDataItemMap = bizRuleObj.achieveBaseData(analysisModel, false);
            for (ExtendDynamicObject step : steps) {
                Map<String, BaseDataItem> stepBaseDataItemMap = step.achieveBaseData(analysisModel, false);
                mergeBaseDataItem(baseDataItemMap, stepBaseDataItemMap);
            }

            if (!baseDataItemMap.isEmpty()) {
                for (Map.Entry<String, BaseDataItem> BaseDataItemEntry : baseDataItemMap.entrySet()) {
                    String baseEntityNumber = BaseDataItemEntry.getKey();
                    BaseDataItem baseDataItem = BaseDataItemEntry.getValue();
                    queryId(baseEntityNumber, baseDataItem);
                }
            }

            DynamicObject bizRuleObjDynamicObject = bizRuleObj.createDynamicObject(baseDataItemMap, false,
                    analysisModel, orgId);
            DynamicObject[] stepDynamicObject = new DynamicObject[steps.length];
            int index = 0;
            for (ExtendDynamicObject step : steps) {
                stepDynamicObject[index++] = step.createDynamicObject(baseDataItemMap, false, analysisModel, orgId);
            }
            DynamicObjectCollection stepEntry = bizRuleObjDynamicObject.getDynamicObjectCollection("stepentry");
            List<DynamicObject> derivationDataList = new ArrayList<>(stepEntry.size());
            List<DynamicObject> shareDataList = new ArrayList<>(stepEntry.size());
            List<DynamicObject> generateDataList = new ArrayList<>(stepEntry.size());

            for (int i = 0; i < stepEntry.size(); i++) {
                DynamicObject rowObj = (DynamicObject) stepEntry.get(i);
                DynamicObject rule = stepDynamicObject[i];
                String handType = rowObj.getString("cardhandletype");
                switch (handType) {
                    case "A":
                        rowObj.set("cardderivationmodel", rule);
                        derivationDataList.add(rule);
                        break;
                    case "B":
                        rowObj.set("cardsharemodel", rule);
                        shareDataList.add(rule);
                        break;
                    case "C":
                        rowObj.set("cardgeneratemodel", rule);
                        generateDataList.add(rule);
                        break;
                    default:
                        break;
                }
            }

            try (TXHandle h = TX.requiresNew()) {
                try {
                    if (!derivationDataList.isEmpty()) {
                        OperationResult result = OperationServiceHelper.executeOperate("save", "pa_derivationrule",
                                derivationDataList.toArray(new DynamicObject[0]), null);
                        if (!result.isSuccess()) {
                            h.markRollback();
                            return result;
                        }
                    }

                    if (!shareDataList.isEmpty()) {
                        OperationResult result = OperationServiceHelper.executeOperate("save", "pa_sharerulenew",
                                shareDataList.toArray(new DynamicObject[0]), null);
                        if (!result.isSuccess()) {
                            h.markRollback();
                            return result;
                        }
                    }

                    if (!generateDataList.isEmpty()) {
                        OperationResult result = OperationServiceHelper.executeOperate("save", "pa_generaterule",
                                generateDataList.toArray(new DynamicObject[0]), null);
                        if (!result.isSuccess()) {
                            h.markRollback();
                            return result;
                        }
                    }

                    OperationResult result = OperationServiceHelper.executeOperate("save", "pa_businessrule",
                            new DynamicObject[]{bizRuleObjDynamicObject}, null);
                    if (!result.isSuccess()) {
                        h.markRollback();
                        return result;
                    }
                } catch (Throwable e) {
                    h.markRollback();
                    throw e;
                }
            }
            return null;
        }

        String export(DynamicObject bizRuleObj) {
            StringBuilder sb = new StringBuilder();

            ExtendBizRuleDynamicObject bizRuleExtend = new ExtendBizRuleDynamicObject(bizRuleObj);

            Object modelId = bizRuleObj.getDynamicObject("analysismodel").getPkValue();
            DynamicObject modelObj = BusinessDataServiceHelper.loadSingleFromCache(modelId, "pa_analysismodel");
            Map<String, BaseDataItem> baseDataItemMap = bizRuleExtend.achieveBaseData(modelObj, true);

            DynamicObjectCollection stepEntry = bizRuleObj.getDynamicObjectCollection("stepentry");

            if (stepEntry != null) {
                int index = 0;
                Map<Long, Integer> stepIndexMap = new HashMap<>(stepEntry.size());
                List<Long> derivationIdList = new ArrayList<>(stepEntry.size());
                List<Long> shareRuleIdList = new ArrayList<>(stepEntry.size());
                List<Long> generateRuleIdList = new ArrayList<>(stepEntry.size());

                ExtendDynamicObject[] stepDynamicObjects = new ExtendDynamicObject[stepEntry.size()];

                for (DynamicObject entryDynamicObject : stepEntry) {
                    String handType = entryDynamicObject.getString("cardhandletype");
                    switch (handType) {
                        case "A":
                            DynamicObject derivationObj = entryDynamicObject.getDynamicObject("cardderivationmodel");
                            Long derivationId = derivationObj.getLong("id");
                            derivationIdList.add(derivationId);
                            stepIndexMap.put(derivationId, index++);
                            break;
                        case "B":
                            DynamicObject shareRuleObj = entryDynamicObject.getDynamicObject("cardsharemodel");
                            Long shareId = shareRuleObj.getLong("id");
                            shareRuleIdList.add(shareId);
                            stepIndexMap.put(shareId, index++);
                            break;
                        case "C":
                            DynamicObject generateObj = entryDynamicObject.getDynamicObject("cardgeneratemodel");
                            Long generateId = generateObj.getLong("id");
                            generateRuleIdList.add(generateId);
                            stepIndexMap.put(generateId, index++);
                            break;
                        default:
                            break;
                    }
                }

                if (!derivationIdList.isEmpty()) {
                    Map<Object, DynamicObject> derivationMap = BusinessDataServiceHelper.loadFromCache(
                            "pa_derivationrule", new QFilter[]{new QFilter("id", "in", derivationIdList)});
                    for (DynamicObject valueObj : derivationMap.values()) {
                        Long id = valueObj.getLong("id");
                        int seq = stepIndexMap.get(id);
                        stepDynamicObjects[seq] = new ExtendDerivationRuleDynamicObject(valueObj);
                        mergeBaseDataItem(baseDataItemMap,
                                stepDynamicObjects[seq].achieveBaseData(modelObj, true));
                    }
                }

                if (!shareRuleIdList.isEmpty()) {
                    Map<Object, DynamicObject> allocationMap = BusinessDataServiceHelper.loadFromCache(
                            "pa_sharerulenew", new QFilter[]{new QFilter("id", "in", shareRuleIdList)});
                    for (DynamicObject valueObj : allocationMap.values()) {
                        Long id = valueObj.getLong("id");
                        int seq = stepIndexMap.get(id);
                        stepDynamicObjects[seq] = new ExtendShareRuleDynamicObject(valueObj);
                        mergeBaseDataItem(baseDataItemMap,
                                stepDynamicObjects[seq].achieveBaseData(modelObj, true));
                    }
                }

                if (!generateRuleIdList.isEmpty()) {
                    Map<Object, DynamicObject> generateMap = BusinessDataServiceHelper.loadFromCache(
                            "pa_generaterule", new QFilter[]{new QFilter("id", "in", generateRuleIdList)});
                    for (DynamicObject valueObj : generateMap.values()) {
                        Long id = valueObj.getLong("id");
                        int seq = stepIndexMap.get(id);
                        stepDynamicObjects[seq] = new ExtendGenerateRuleDynamicObject(valueObj);
                        mergeBaseDataItem(baseDataItemMap,
                                stepDynamicObjects[seq].achieveBaseData(modelObj, true));
                    }
                }

                if (!baseDataItemMap.isEmpty()) {
                    for (Map.Entry<String, BaseDataItem> BaseDataItemEntry : baseDataItemMap.entrySet()) {
                        String baseEntityNumber = BaseDataItemEntry.getKey();
                        BaseDataItem baseDataItem = BaseDataItemEntry.getValue();
                        queryNumber(baseEntityNumber, baseDataItem);
                    }
                }

                DynamicObjectCollection dimEntryCols = modelObj.getDynamicObjectCollection("dimension_entry");
                Map<String, DynamicObject> numberToDimMap = dimEntryCols.stream().map(
                        rowData -> rowData.getDynamicObject("dimension")).collect(
                        Collectors.toMap(dimObj -> dimObj.getString("number"), dimObj -> dimObj));

                for (ExtendDynamicObject stepDynamicObject : stepDynamicObjects) {
                    stepDynamicObject.idConvertNumber(baseDataItemMap, numberToDimMap);
                    sb.append(stepDynamicObject.serializeKey())
                            .append(SerializationUtils.serializeToBase64(stepDynamicObject))
                            .append("\r\n");
                }
            }

            sb.append(bizRuleExtend.serializeKey())
                    .append(SerializationUtils.serializeToBase64(bizRuleExtend))
                    .append("\r\n");

            return sb.toString();

        }

        void queryId(String baseEntityNumber, BaseDataItem baseDataItem) {
            if (baseDataItem.numberToIdMap.isEmpty()) {
                return;
            }

            BasedataEntityType entityType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(baseEntityNumber);
            String numberProp = entityType.getNumberProperty();
            String primaryKey = entityType.getPrimaryKey().getName();
            Object[] numbers = baseDataItem.numberToIdMap.keySet().toArray(new Object[0]);
            QFilter[] qFilters = baseDataItem.groupFilters == null ?
                    new QFilter[]{new QFilter(numberProp, "in", numbers)} :
                    new QFilter[]{new QFilter(numberProp, "in", numbers), baseDataItem.groupFilters};

            try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryNumber", baseEntityNumber,
                    primaryKey + "," + numberProp, qFilters, null)) {
                for (Row row : dataSet) {
                    String number = row.getString(numberProp);
                    Object primary = row.get(primaryKey);
                    baseDataItem.numberToIdMap.put(number, primary);
                }
            }
        }

        void queryNumber(String baseEntityNumber, BaseDataItem baseDataItem) {
            if (baseDataItem.idToNumberMap.isEmpty()) {
                return;
            }
            BasedataEntityType entityType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(baseEntityNumber);
            String numberProp = entityType.getNumberProperty();
            String primaryKey = entityType.getPrimaryKey().getName();
            Object[] ids = baseDataItem.idToNumberMap.keySet().toArray(new Object[0]);
            QFilter[] qFilters = {new QFilter(primaryKey, "in", ids)};

            try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryNumber", baseEntityNumber,
                    primaryKey + "," + numberProp, qFilters, null)) {
                for (Row row : dataSet) {
                    String number = row.getString(numberProp);
                    Object primary = row.get(primaryKey);
                    baseDataItem.idToNumberMap.put(primary, number);
                }
            }
        }

        void mergeBaseDataItem(Map<String, BaseDataItem> baseMap, Map<String, BaseDataItem> mergeMap) {
            if (mergeMap == null) {
                return;
            }
            mergeMap.forEach((k, v) -> {
                BaseDataItem bdi = baseMap.get(k);
                if (bdi == null) {
                    baseMap.put(k, v);
                } else {
                    BaseDataItem newBdi = bdi.mergeItem(v);
                    baseMap.put(k, newBdi);
                }
            });
        }
    }

    private static class BaseDataItem {
        Map<Object, String> idToNumberMap;
        Map<String, Object> numberToIdMap;
        boolean isId;
        QFilter groupFilters;

        public BaseDataItem(Map<Object, String> idToNumberMap) {
            this.idToNumberMap = idToNumberMap;
            this.isId = true;
        }

        public BaseDataItem(Map<String, Object> numberToIdMap, QFilter groupFilters) {
            this.numberToIdMap = numberToIdMap;
            this.isId = false;
            this.groupFilters = groupFilters;
        }

        public BaseDataItem(Map<Object, String> idToNumberMap, Map<String, Object> numberToIdMap, boolean isId,
                QFilter groupFilters) {
            this.idToNumberMap = idToNumberMap;
            this.numberToIdMap = numberToIdMap;
            this.isId = isId;
            this.groupFilters = groupFilters;
        }

        BaseDataItem mergeItem(BaseDataItem antherBaseDataItem) {
            if ((this.isId && antherBaseDataItem.isId) || (!this.isId && !antherBaseDataItem.isId)) {
                Map<Object, String> newIdToNumberMap = new HashMap<>(10);
                Map<String, Object> newNumberToIdMap = new HashMap<>(10);

                if (this.isId) {
                    if (this.idToNumberMap != null) {
                        newIdToNumberMap.putAll(this.idToNumberMap);
                    }
                    if (antherBaseDataItem.idToNumberMap != null) {
                        newIdToNumberMap.putAll(antherBaseDataItem.idToNumberMap);
                    }
                } else {
                    if (this.numberToIdMap != null) {
                        newNumberToIdMap.putAll(this.numberToIdMap);
                    }
                    if (antherBaseDataItem.numberToIdMap != null) {
                        newNumberToIdMap.putAll(antherBaseDataItem.numberToIdMap);
                    }
                }
                QFilter filter = null;
                if (this.groupFilters != null) {
                    filter = this.groupFilters;
                }
                if (filter == null) {
                    filter = antherBaseDataItem.groupFilters;
                }

                return new BaseDataItem(newIdToNumberMap, newNumberToIdMap, this.isId, filter);
            }

            throw new KDBizException(
                    ResManager.loadKDString("基础资料数据转换模式不正确，基础资料数据无法合并处理。",
                            "PABusinessRuleExportAndImportListPlugin_11", "fi-pa-formplugin"));
        }
    }

}
