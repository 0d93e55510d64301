package kd.fi.pa.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.UploadListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.model.impl.PADimensionModel;

public class PABusinessRuleExportAndImportListPlugin extends AbstractListPlugin implements UploadListener {

    private static class ExtendShareRuleDynamicObject extends ExtendDynamicObject {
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

        /**
         * Collects, per base data entity, every id or number the receiver-detail or
         * limit-combination rows refer to. A field naming an unknown dimension throws
         * ValidateException with the step and row.
         */
        private void processDetailsAndLimit(final String[][] entryData,
                                                 Map<String, DynamicObject> dimensionMap,
                                                 Map<String, BaseDataItem> baseDataItemMap, boolean isId,boolean isDetails) {
            // A null array means the rule had no such entries, so nothing is collected.
            if (entryData == null) {
                return;
            }
            for (int i = 0; i < entryData.length; i++) {
                // Column 1 of each row must hold a JSON object of suffixed field keys to values.
                // No other column is read here.
                String jsonStr = entryData[i][1];
                Map<String, Object> mapType = JSON.parseObject(jsonStr, new TypeReference<Map<String,Object>>() {}, new Feature[0]);
                // 去掉键名最后一个 '_' 及其后缀
                Map<String, Object> changeNameMapType = new HashMap<>(16);
                for (Map.Entry<String, Object> entry : mapType.entrySet()) {
                    // Every key must contain '_', since a key without one makes substring(0, -1)
                    // throw. For example, "org_12" becomes "org". If two keys strip to the same
                    // name, only the one the map iterates last keeps its value.
                    changeNameMapType.put(entry.getKey().substring(0, entry.getKey().lastIndexOf("_")), entry.getValue());
                }
                for (Map.Entry<String, Object> fieldToValueEntry : changeNameMapType.entrySet()) {
                    String dimensionNumber = fieldToValueEntry.getKey();
                    // The sharerate key is skipped before the dimension lookup, so it never raises
                    // the missing-dimension error.
                    if ("sharerate".equals(dimensionNumber)) {
                        continue;
                    }
                    Object value = fieldToValueEntry.getValue();

                    DynamicObject dim = dimensionMap.get(dimensionNumber);
                    if (null == dim) {
                        // isDetails chooses the receiver-details message over the
                        // limit-combination one. The placeholders are step index, step name,
                        // 1-based row and dimension number, so i = 0 is reported as row 1.
                        String error = isDetails ? ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：接收方详情第%3$s行找不到编号为%4$s的维度，请检查维度配置。", "PABusinessRuleExportAndImportListPlugin_37", "fi-pa-formplugin", new Object[0]):ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：接收方限定组合第%3$s行找不到编号为%4$s的维度，请检查维度配置。", "PABusinessRuleExportAndImportListPlugin_38", "fi-pa-formplugin", new Object[0]);
                        throw new ValidateException(String.format(error, stepIndex, name,
                                i + 1, dimensionNumber));
                    }
                    String entityNumber = null;
                    DimensionTypeEnum dataType = DimensionTypeEnum.getCode(dim.getString("dimensiontype"));
                    // DATABASE and PERIOD dimensions resolve against the entity given by their
                    // dimension source. ASSISTANTDATA resolves against the assistant data detail
                    // entity. Any other type leaves entityNumber null, so its values are not
                    // collected.
                    switch (dataType) {
                        case DATABASE:
                        case PERIOD:
                            entityNumber = dim.getDynamicObject("dimensionsource")
                                    .getString("id");
                            break;
                        case ASSISTANTDATA:
                            entityNumber = "bos_assistantdata_detail";
                            break;
                        default:
                            break;
                    }
                    //根据维度类型获取对应的实体
                    if(StringUtils.isNotEmpty(entityNumber)){
                        // One BaseDataItem is shared by every dimension that maps to the same
                        // entity. Its filter is built from the first such dimension only and
                        // reused for the rest.
                        BaseDataItem baseDataItem = baseDataItemMap.get(entityNumber);
                        if (null == baseDataItem) {
                            QFilter filter = achieveDimensionTypeFilter(dim);
                            // Id mode needs no filter, while number mode restricts the lookup with
                            // the dimension's type filter.
                            baseDataItem = isId ? new BaseDataItem(new HashMap(10))
                                    : new BaseDataItem(new HashMap(10), filter);
                            baseDataItemMap.put(entityNumber, baseDataItem);
                        }
                        // Only keys are recorded here, with the other side of the mapping left
                        // null. A null value adds nothing.
                        if (null != value) {
                            if (isId) {
                                // In id mode the key keeps whatever type the JSON parser produced.
                                // Unlike processFlagEntry, it is not converted to Long or String
                                // first.
                                baseDataItem.idToNumberMap.put(value, null);
                            } else {
                                baseDataItem.numberToIdMap.put(String.valueOf(value), null);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Flag-entry counterpart of processDetailsAndLimit. Column 0 is the target dimension
         * number and column 3 the value. Rows whose dimension is missing from dimensionMap are
         * skipped silently instead of reported.
         */
        private void processFlagEntry(final String[][] entryData,
                                           Map<String, DynamicObject> dimensionMap,
                                           Map<String, BaseDataItem> baseDataItemMap, boolean isId) {
            if (entryData == null) {
                return;
            }
            for (int i = 0; i < entryData.length; i++) {
                String targetDimNumber = entryData[i][0];

                DynamicObject targetDimDy = dimensionMap.get(targetDimNumber);
                if (null == targetDimDy) {
                    continue;
                }
                // An empty entity number from achieveBaseEntity means the row contributes nothing.
                String entityNumber = achieveBaseEntity(targetDimDy);
                 if(StringUtils.isNotEmpty(entityNumber)){
                BaseDataItem baseDataItem = baseDataItemMap.get(entityNumber);
                if (null == baseDataItem) {
                    if (isId) {
                        baseDataItem =  new BaseDataItem(new HashMap(10));
                    } else {
                        QFilter filter = achieveDimensionTypeFilter(targetDimDy);
                        baseDataItem =  new BaseDataItem(new HashMap(10), filter);
                    }
                    baseDataItemMap.put(entityNumber, baseDataItem);
                }
                String value = entryData[i][3];
                if (StringUtils.isNotEmpty(value)) {
                    // In id mode the value becomes a Long unless the entity uses string primary
                    // keys. A non-numeric value then throws NumberFormatException.
                    boolean isString = PADimensionModel.isStringPrimaryKeyType(entityNumber);
                    if(isId){
                        baseDataItem.idToNumberMap.put(isString ? value : Long.valueOf(value), null);
                    }else{
                        baseDataItem.numberToIdMap.put(value, null);
                    }
                }
            }
        }
    }

        /**
         * Flattens the share rule into plain arrays whose columns are read by position. A null
         * collection leaves its field null, which the process methods treat as empty.
         */
        public ExtendShareRuleDynamicObject(DynamicObject shareRule) {
            name = shareRule.getString("name");
            DynamicObjectCollection measureCols = shareRule.getDynamicObjectCollection("mulbasedatafield");
            if (null != measureCols) {
                shareMeasureNumbers = new String[measureCols.size()];
                int index = 0;
                for (DynamicObject measureCol : measureCols) {
                    shareMeasureNumbers[index++] = achieveNumber(measureCol, "fbasedataid");
                }
            }
            DynamicObjectCollection sendEntryCols = shareRule.getDynamicObjectCollection("sendentryentity");
            if (null != sendEntryCols) {
                int index = 0;
                // Send rows hold 7 columns: 0 dimension number, 1 combofield, 2 dimensionvalue, 3
                // dimensionid, 4 dimensiontext_tag, 5 sendmatename, 6 senddimtype. Reordering them
                // breaks every reader that indexes by position.
                sendEntryEntity = new String[sendEntryCols.size()][7];
                for (DynamicObject sendEntryCol : sendEntryCols) {
                    String[] row = new String[7];
                    row[0] = achieveNumber(sendEntryCol, "senddimension");
                    row[1] = sendEntryCol.getString("combofield");
                    row[2] = sendEntryCol.getString("dimensionvalue");
                    row[3] = sendEntryCol.getString("dimensionid");
                    row[4] = sendEntryCol.getString("dimensiontext_tag");
                    row[5] = sendEntryCol.getString("sendmatename");
                    row[6] = sendEntryCol.getString("senddimtype");
                    sendEntryEntity[index++] = row;
                }
            }
            receiveRule = shareRule.getString("receiverule");
            shareFactorNumber = achieveNumber(shareRule, "sharefactor");
            measureNumber = achieveNumber(shareRule, "measure");
            sendRateType = shareRule.getString("sendratetype");
            sendRate = shareRule.getBigDecimal("sendrate");
            fasIndexSendRateNumber = achieveNumber(shareRule, "fasindexsendrate");
            tailDifferenceType = shareRule.getString("taildifferencetype");
            accountFilter = shareRule.getString("accountfilter_tag");
            addShareFlag = shareRule.getBoolean("addshareflag");
            fasIndexNumber = achieveNumber(shareRule, "fasindex");
            negativeShareFactorType = shareRule.getString("negativesharefactortype");
            zeroShareFactorType = shareRule.getString("zerosharefactortype");
            // 相关组合
            DynamicObjectCollection relatedGroupDimCols = shareRule.getDynamicObjectCollection("relatedgroupdim");
            if (null != relatedGroupDimCols) {
                int index = 0;
                relationGroupDimNumbers = new String[relatedGroupDimCols.size()];
                for (DynamicObject relatedGroupDim : relatedGroupDimCols) {
                    // Each related entry must reference a dimension through fbasedataid, since its
                    // number is read without a null check.
                    String dimNumber = relatedGroupDim.getDynamicObject("fbasedataid").getString("number");
                    relationGroupDimNumbers[index++] = dimNumber;
                }
            }
            // 接收方详情
            DynamicObjectCollection receiveEntryCols = shareRule.getDynamicObjectCollection("receiveentryentity");
            if (null != receiveEntryCols) {
                int index = 0;
                // Receive rows follow the same 7-column order as send rows.
                receiveEntryEntity = new String[receiveEntryCols.size()][7];
                for (DynamicObject receiveEntryCol : receiveEntryCols) {
                    String[] row = new String[7];
                    row[0] = achieveNumber(receiveEntryCol, "receivedimension");
                    row[1] = receiveEntryCol.getString("comboreceive");
                    row[2] = receiveEntryCol.getString("receivedimvalue");
                    row[3] = receiveEntryCol.getString("receivedimid");
                    row[4] = receiveEntryCol.getString("receivedimensiontext_tag");
                    row[5] = receiveEntryCol.getString("receivematename");
                    row[6] = receiveEntryCol.getString("receivedimtype");
                    receiveEntryEntity[index++] = row;
                }
            }
            inputRatioBox = shareRule.getBoolean("inputratiobox");
            DynamicObjectCollection saveSubFlexDataCols = shareRule.getDynamicObjectCollection("savesubflexdata");
            if (null != saveSubFlexDataCols) {
                // Sub flex rows are value, value tag and data id in that order.
                // processDetailsAndLimit parses column 1, the tag text, as JSON, so that column
                // must hold a JSON object.
                saveSubFlexData = new String[saveSubFlexDataCols.size()][3];
                int index = 0;
                for (DynamicObject saveSubFlexDataCol : saveSubFlexDataCols) {
                    String[] row = new String[3];
                    row[0] = saveSubFlexDataCol.getString("subvalue");
                    row[1] = saveSubFlexDataCol.getString("subvalue_tag");
                    row[2] = saveSubFlexDataCol.getString("subdataid");
                    saveSubFlexData[index++] = row;
                }
            }
            // 限定组合
            limitBox = shareRule.getBoolean("limitbox");
            limitType = shareRule.getString("limittype");
            DynamicObjectCollection saveSubLimitCols = shareRule.getDynamicObjectCollection("savesublimit");
            if (null != saveSubLimitCols) {
                // Sub limit rows use the same three-column order as sub flex rows. Column 1 is
                // likewise read as JSON by processDetailsAndLimit.
                saveSubLimit = new String[saveSubLimitCols.size()][3];
                int index = 0;
                for (DynamicObject saveSubLimitCol : saveSubLimitCols) {
                    String[] row = new String[3];
                    row[0] = saveSubLimitCol.getString("subvaluelimit");
                    row[1] = saveSubLimitCol.getString("subvaluelimit_tag");
                    row[2] = saveSubLimitCol.getString("subdataidlimit");
                    saveSubLimit[index++] = row;
                }
            }

            DynamicObjectCollection flagEntryDyCol = shareRule.getDynamicObjectCollection("flagentryentity");
            if (null != flagEntryDyCol) {
                // Flag rows hold 0 target dimension number, 1 flag type, 2 value text, 3 value and
                // 4 source dimension number. processFlagEntry reads columns 0 and 3.
                flagEntryEntity = new String[flagEntryDyCol.size()][5];
                int index = 0;
                for (DynamicObject flagEntryDy : flagEntryDyCol) {
                    String[] row = new String[5];
                    row[0] = achieveNumber(flagEntryDy,"f_targetdim");
                    row[1] = flagEntryDy.getString("f_flagtype");
                    row[2] = flagEntryDy.getString("f_valuetext");
                    row[3] = flagEntryDy.getString("f_value");
                    row[4] = achieveNumber(flagEntryDy,"f_sourcedim");
                    flagEntryEntity[index++] = row;
                }
            }
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getStepIndex() {
            return stepIndex;
        }

        public void setStepIndex(int stepIndex) {
            this.stepIndex = stepIndex;
        }

        public String[] getShareMeasureNumbers() {
            return shareMeasureNumbers;
        }

        public void setShareMeasureNumbers(String[] shareMeasureNumbers) {
            this.shareMeasureNumbers = shareMeasureNumbers;
        }

        public String[][] getSendEntryEntity() {
            return sendEntryEntity;
        }

        public void setSendEntryEntity(String[][] sendEntryEntity) {
            this.sendEntryEntity = sendEntryEntity;
        }

        public String getReceiveRule() {
            return receiveRule;
        }

        public void setReceiveRule(String receiveRule) {
            this.receiveRule = receiveRule;
        }

        public String getShareFactorNumber() {
            return shareFactorNumber;
        }

        public void setShareFactorNumber(String shareFactorNumber) {
            this.shareFactorNumber = shareFactorNumber;
        }

        public String getMeasureNumber() {
            return measureNumber;
        }

        public void setMeasureNumber(String measureNumber) {
            this.measureNumber = measureNumber;
        }

        public String getFasIndexNumber() {
            return fasIndexNumber;
        }

        public void setFasIndexNumber(String fasIndexNumber) {
            this.fasIndexNumber = fasIndexNumber;
        }

        public String getNegativeShareFactorType() {
            return negativeShareFactorType;
        }

        public void setNegativeShareFactorType(String negativeShareFactorType) {
            this.negativeShareFactorType = negativeShareFactorType;
        }

        public String getZeroShareFactorType() {
            return zeroShareFactorType;
        }

        public void setZeroShareFactorType(String zeroShareFactorType) {
            this.zeroShareFactorType = zeroShareFactorType;
        }

        public BigDecimal getSendRate() {
            return sendRate;
        }

        public void setSendRate(BigDecimal sendRate) {
            this.sendRate = sendRate;
        }

        public String getSendRateType() {
            return sendRateType;
        }

        public void setSendRateType(String sendRateType) {
            this.sendRateType = sendRateType;
        }

        public String getFasIndexSendRateNumber() {
            return fasIndexSendRateNumber;
        }

        public void setFasIndexSendRateNumber(String fasIndexSendRateNumber) {
            this.fasIndexSendRateNumber = fasIndexSendRateNumber;
        }

        public String getTailDifferenceType() {
            return tailDifferenceType;
        }

        public void setTailDifferenceType(String tailDifferenceType) {
            this.tailDifferenceType = tailDifferenceType;
        }

        public String getAccountFilter() {
            return accountFilter;
        }

        public void setAccountFilter(String accountFilter) {
            this.accountFilter = accountFilter;
        }

        public String[] getRelationGroupDimNumbers() {
            return relationGroupDimNumbers;
        }

        public void setRelationGroupDimNumbers(String[] relationGroupDimNumbers) {
            this.relationGroupDimNumbers = relationGroupDimNumbers;
        }

        public Boolean getAddShareFlag() {
            return addShareFlag;
        }

        public void setAddShareFlag(Boolean addShareFlag) {
            this.addShareFlag = addShareFlag;
        }

        public String[][] getReceiveEntryEntity() {
            return receiveEntryEntity;
        }

        public void setReceiveEntryEntity(String[][] receiveEntryEntity) {
            this.receiveEntryEntity = receiveEntryEntity;
        }

        public boolean isInputRatioBox() {
            return inputRatioBox;
        }

        public void setInputRatioBox(boolean inputRatioBox) {
            this.inputRatioBox = inputRatioBox;
        }

        public String[][] getSaveSubFlexData() {
            return saveSubFlexData;
        }

        public void setSaveSubFlexData(String[][] saveSubFlexData) {
            this.saveSubFlexData = saveSubFlexData;
        }

        public boolean isLimitBox() {
            return limitBox;
        }

        public void setLimitBox(boolean limitBox) {
            this.limitBox = limitBox;
        }

        public String getLimitType() {
            return limitType;
        }

        public void setLimitType(String limitType) {
            this.limitType = limitType;
        }

        public String[][] getSaveSubLimit() {
            return saveSubLimit;
        }

        public void setSaveSubLimit(String[][] saveSubLimit) {
            this.saveSubLimit = saveSubLimit;
        }

        public String[][] getFlagEntryEntity() {
            return flagEntryEntity;
        }

        public void setFlagEntryEntity(String[][] flagEntryEntity) {
            this.flagEntryEntity = flagEntryEntity;
        }
    }

    /**
     * Generate-rule counterpart. It keeps name, cross-org flag, model filter, script and data
     * source rows, and rebuilds a pa_generaterule from them.
     */
    private static class ExtendGenerateRuleDynamicObject extends ExtendDynamicObject {
        private static final long serialVersionUID = -3487906342135089620L;
        private int stepIndex;
        private String name;
        private Boolean crossOrg;
        private String modelFilter;
        private String[][] dataSourceEntry;
        private String scriptContext;

        public ExtendGenerateRuleDynamicObject(DynamicObject rule) {
            name = rule.getString("name");
            crossOrg = rule.getBoolean("crossorg");
            modelFilter = rule.getString("modelfilter_tag");
            scriptContext = rule.getString("script_context_tag");
            DynamicObjectCollection entryList = rule.getDynamicObjectCollection("entryentity");
            if (null != entryList) {
                // Each data source row holds 0 data source entity number, 1 data field tag and 2
                // condition JSON tag.
                dataSourceEntry = new String[entryList.size()][3];
                int idx = 0;
                for (DynamicObject entry : entryList) {
                    dataSourceEntry[idx++] = new String[]{achieveNumber(entry, "datasource"),
                            entry.getString("datafield_tag"),
                            entry.getString("conditionjson_tag")};
                }
            }
        }

        @Override
        String serializeKey() {
            return "generaterule:";
        }

        @Override
        Map<String, BaseDataItem> achieveBaseData(final DynamicObject analysisModel, boolean isId) {
            Map<String, BaseDataItem> baseDataItemMap = new HashMap<>(10);
            // Only number mode collects anything. Data source numbers are deduplicated through the
            // set and registered under bos_entityobject with no filter. In id mode the map comes
            // back empty.
            if (!isId && null != dataSourceEntry) {
                Set<String> dataSourceNumSet = Arrays.stream(dataSourceEntry).map(t -> t[0]).collect(Collectors.toSet());
                BaseDataItem baseDataItem = baseDataItemMap.computeIfAbsent("bos_entityobject", k -> new BaseDataItem(new HashMap(10), null));
                dataSourceNumSet.forEach(t -> baseDataItem.numberToIdMap.put(t, null));
            }
            return baseDataItemMap;
        }

        /**
         * Nothing to convert here, because data sources are already kept as entity numbers.
         */
        @Override
        void idConvertNumber(Map<String, BaseDataItem> baseDataItemMap, Map<String, DynamicObject> dimensionMap) {

        }

        @Override
        DynamicObject createDynamicObject(final Map<String, BaseDataItem> baseDataItemMap, boolean isId, final DynamicObject analysisModel, Long orgId) {
            DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("pa_generaterule");
            rule.set("id", Long.valueOf(DB.genGlobalLongId()));
            rule.set("name", name);
            rule.set("analysissystem", analysisModel.get("analysis_system"));
            rule.set("analysismodel", analysisModel);
            // A missing cross-org flag is stored as false.
            if (null == crossOrg) {
                rule.set("crossorg", Boolean.FALSE);
            } else {
                rule.set("crossorg", crossOrg);
            }
            rule.set("modelfilter_tag", modelFilter);
            rule.set("script_context_tag", scriptContext);
            // The owning org is loaded from the cache by orgId and set as createorg.
            DynamicObject orgObj = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
            rule.set("createorg", orgObj);
            rule.set("runstatus", "A");
            if (null != dataSourceEntry) {
                DynamicObjectCollection entryList = rule.getDynamicObjectCollection("entryentity");
                for (String[] row : dataSourceEntry) {
                    DynamicObject entry = entryList.addNew();
                    BaseDataItem baseDataItem = baseDataItemMap.get("bos_entityobject");
                    // Every data source number must already be mapped to an id. An unresolved
                    // number stops the import with a ValidateException naming the step and the
                    // entity number.
                    if (null == baseDataItem || null == baseDataItem.numberToIdMap.get(row[0])) {
                        throw new ValidateException(String.format(ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：当前系统中找不到编号为%3$s的实体对象，请检查实体对象配置。", "PABusinessRuleExportAndImportListPlugin_71", "fi-pa-formplugin", new Object[0]), stepIndex, name,
                                row[0]));
                    }
                    setBaseDataId(entry, "datasource", baseDataItem.numberToIdMap.get(row[0]));
                    entry.set("datafield_tag", row[1]);
                    entry.set("conditionjson_tag", row[2]);
                }
            }
            return rule;
        }

        @Override
        void numberConvertId(Map<String, BaseDataItem> baseDataItemMap, Map<String, DynamicObject> dimensionMap) {

        }

        public int getStepIndex() {
            return stepIndex;
        }

        public void setStepIndex(int stepIndex) {
            this.stepIndex = stepIndex;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Boolean getCrossOrg() {
            return crossOrg;
        }

        public void setCrossOrg(Boolean crossOrg) {
            this.crossOrg = crossOrg;
        }

        public String getModelFilter() {
            return modelFilter;
        }

        public void setModelFilter(String modelFilter) {
            this.modelFilter = modelFilter;
        }

        public String[][] getDataSourceEntry() {
            return dataSourceEntry;
        }

        public void setDataSourceEntry(String[][] dataSourceEntry) {
            this.dataSourceEntry = dataSourceEntry;
        }

        public String getScriptContext() {
            return scriptContext;
        }

        public void setScriptContext(String scriptContext) {
            this.scriptContext = scriptContext;
        }
    }

    /**
     * Carries only the message text for import validation failures.
     */
    private static class ValidateException extends KDBizException {

        private static final long serialVersionUID = 6116024770916341768L;

        public ValidateException(String message) {
            super(message);
        }
    }

}
