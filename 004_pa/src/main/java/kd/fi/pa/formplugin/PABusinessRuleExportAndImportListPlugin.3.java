package kd.fi.pa.formplugin;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.UploadListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.formplugin.util.FormPluginUtil;

public class PABusinessRuleExportAndImportListPlugin extends AbstractListPlugin implements UploadListener {


    /**
     * Raised when an imported rule refers to base data that cannot be resolved.
     */
    private static class ValidateException extends KDBizException {
        private static final long serialVersionUID = 6116024770916341768L;

        public ValidateException(String message) {
            super(message);
        }
    }

    /**
     * Serializable snapshot of a rule that can be rebuilt in another data set. achieveBaseData
     * lists the base data to look up, and createDynamicObject builds the new record from the
     * resolved ids.
     */
    abstract static class ExtendDynamicObject implements Serializable {
        private static final long serialVersionUID = 7729625579792964779L;

        abstract String serializeKey();

        abstract Map<String, BaseDataItem> achieveBaseData(DynamicObject analysisModel, boolean isId);

        /**
         * Neither argument map gets entries added; the result is a new HashMap. A null argument
         * counts as empty. Where both maps have the same entity number, the two items are combined
         * through mergeItem.
         */
        Map<String, BaseDataItem> mergeBaseData(Map<String, BaseDataItem> thatBaseDataMap, Map<String, BaseDataItem> antherBaseDataMap) {
            Map<String, BaseDataItem> newMap = new HashMap<>(10);
            if (thatBaseDataMap != null) {
                newMap.putAll(thatBaseDataMap);
            }
            if (antherBaseDataMap != null) {
                antherBaseDataMap.forEach((baseEntityNumber, baseDataItem) -> {
                    BaseDataItem oldValue = newMap.get(baseEntityNumber);
                    if (oldValue == null) {
                        newMap.put(baseEntityNumber, baseDataItem);
                    } else {
                        BaseDataItem newValue = oldValue.mergeItem(baseDataItem);
                        newMap.put(baseEntityNumber, newValue);
                    }
                });
            }
            return newMap;
        }

        /**
         * Returns null when the reference field is empty.
         */
        protected String achieveNumber(DynamicObject bizRule, String field) {
            DynamicObject dynamicObject = bizRule.getDynamicObject(field);
            return dynamicObject == null ? null : dynamicObject.getString("number");
        }

        abstract void idConvertNumber(Map<String, BaseDataItem> baseDataItemMap, Map<String, DynamicObject> dimensionMap);

        abstract DynamicObject createDynamicObject(Map<String, BaseDataItem> baseDataItemMap, boolean isId, DynamicObject analysisModel, Long orgId);

        abstract void numberConvertId(Map<String, BaseDataItem> baseDataItemMap, Map<String, DynamicObject> dimensionMap);

        /**
         * Writes the "_id" companion field, so the reference is set by primary key without loading
         * the referenced object.
         */
        protected void setBaseDataId(DynamicObject bizRuleObject, String field, Object pk) {
            bizRuleObject.set(field + "_id", pk);
        }

        /**
         * Overwrites whatever state the source had: enabled, status "A", creator as the current
         * user and creation time as now.
         */
        protected void fillFixFieldValue(DynamicObject ruleObj) {
            ruleObj.set("enable", "1");
            ruleObj.set("status", "A");
            RequestContext rc = RequestContext.get();
            setBaseDataId(ruleObj, "creator", rc.getCurrUserId());
            ruleObj.set("createtime", new Date());
        }

        /**
         * Returns null when the dimension type is neither DATABASE nor ASSISTANTDATA, or when a
         * DATABASE dimension has an empty type field. In that case no restriction is built.
         */
        protected QFilter achieveDimensionTypeFilter(DynamicObject dimension) {
            DimensionTypeEnum dimType = DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));
            QFilter qFilter = null;
            if (DimensionTypeEnum.DATABASE == dimType) {
                String typeField = dimension.getString("typefield");
                Object groupId = dimension.get("group_id");
                if (StringUtils.isNotEmpty(typeField)) {
                    qFilter = new QFilter(typeField, "=", groupId);
                }

            } else if (DimensionTypeEnum.ASSISTANTDATA == dimType) {
                Object groupId = dimension.get("assistantsource_id");
                qFilter = new QFilter("group", "=", groupId);
            }
            return qFilter;
        }
    }

    private static class ExtendBizRuleDynamicObject extends ExtendDynamicObject {
        private static final long serialVersionUID = 5520497642644106070L;
        private String analysisSystemNumber;
        private String analysisModelNumber;
        private String name;
        private String number;
        private String periodTypeNumber;
        private String startPeriodNumber;
        private String endPeriodNumber;
        private String accountTypeNumber;
        private String accountFilter;
        private String desc;
        private String[][] stepMessage;



        /**
         * Keeps business numbers rather than object references, so each reference can be looked up
         * again by number in the importing data. A reference that is not set becomes null.
         */
        public ExtendBizRuleDynamicObject(DynamicObject bizRule) {
            analysisSystemNumber = achieveNumber(bizRule, "analysissystem");
            analysisModelNumber = achieveNumber(bizRule, "analysismodel");
            name = bizRule.getString("name");
            number = bizRule.getString("number");
            periodTypeNumber = achieveNumber(bizRule, "periodtype");
            startPeriodNumber = achieveNumber(bizRule, "startperiod");
            endPeriodNumber = achieveNumber(bizRule, "endperiod");
            accountTypeNumber = achieveNumber(bizRule, "accounttype");
            accountFilter = bizRule.getString("accountfilter_tag");
            desc = bizRule.getString("desc");
            // Each step row is [position, cardhandletype, cardstepname]. stepMessage stays null
            // when the rule has no step entry collection.
            DynamicObjectCollection stepEntry = bizRule.getDynamicObjectCollection("stepentry");
            if (stepEntry != null) {
                stepMessage = new String[stepEntry.size()][3];
                int index = 0;
                for (DynamicObject entryDynamicObject : stepEntry) {
                    String[] entryValues = new String[3];
                    entryValues[0] = String.valueOf(index);
                    entryValues[1] = entryDynamicObject.getString("cardhandletype");
                    entryValues[2] = entryDynamicObject.getString("cardstepname");
                    stepMessage[index++] = entryValues;
                }
            }
        }

        @Override
        String serializeKey() {
            // Prefix that identifies business rule entries.
            return "bizrule:";
        }

        @Override
        Map<String, BaseDataItem> achieveBaseData(DynamicObject analysisModel, boolean isId) {
            // With isId true no lookups are requested, so an empty map is returned.
            if (isId) {

                return new HashMap<>(1);
            } else {
                // Keys are base data entity numbers. Each value maps a business number to null, a
                // slot that a later lookup fills with the primary key. createDynamicObject rejects
                // the rule if a slot is still null.
                Map<String, BaseDataItem> baseDataItemMap = new HashMap<>();
                if (StringUtils.isNotEmpty(accountTypeNumber)) {
                    BaseDataItem accountTypeDataItem = new BaseDataItem(new HashMap(2), null);
                    accountTypeDataItem.numberToIdMap.put(accountTypeNumber, null);
                    baseDataItemMap.put("pa_accounttype", accountTypeDataItem);
                }
                if (StringUtils.isNotEmpty(periodTypeNumber)) {
                    BaseDataItem periodTypeDataItem = new BaseDataItem(new HashMap(2), null);
                    periodTypeDataItem.numberToIdMap.put(periodTypeNumber, null);
                    baseDataItemMap.put("bd_period_type", periodTypeDataItem);
                }
                // Start and end periods share one "bd_period" item, filtered by the dimension
                // fetched with "1". If both periods have the same number, the map holds a single
                // entry for it.
                if (StringUtils.isNotEmpty(startPeriodNumber) || StringUtils.isNotEmpty(endPeriodNumber)) {
                    DynamicObject dimension = FormPluginUtil.getDimension(analysisModel, "1");
                    QFilter qfilter = achieveDimensionTypeFilter(dimension);
                    BaseDataItem periodDataItem = new BaseDataItem(new HashMap(2), qfilter);
                    if (StringUtils.isNotEmpty(startPeriodNumber)) {
                        periodDataItem.numberToIdMap.put(startPeriodNumber, null);
                    }
                    if (StringUtils.isNotEmpty(endPeriodNumber)) {
                        periodDataItem.numberToIdMap.put(endPeriodNumber, null);
                    }
                    baseDataItemMap.put("bd_period", periodDataItem);
                }

                return baseDataItemMap;
            }
        }

        @Override
        void idConvertNumber(Map<String, BaseDataItem> baseDataItemMap, Map<String, DynamicObject> dimensionMap) {

        }

        @Override
        DynamicObject createDynamicObject(Map<String, BaseDataItem> baseDataItemMap, boolean isId, DynamicObject analysisModel, Long orgId) {
            numberConvertId(null, null);
            DynamicObject bizRuleObject = BusinessDataServiceHelper.newDynamicObject("pa_businessrule");
            bizRuleObject.set("id", DB.genGlobalLongId());
            // The analysis system is taken from the target model passed in, not from
            // analysisSystemNumber.
            bizRuleObject.set("analysissystem", analysisModel.get("analysis_system"));
            bizRuleObject.set("analysismodel", analysisModel);
            // The same cached org object fills the use, create and owning org fields.
            DynamicObject orgObj = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
            bizRuleObject.set("useOrg", orgObj);
            bizRuleObject.set("createorg", orgObj);
            bizRuleObject.set("org", orgObj);
            // The strategy may be a comma-separated list. With more than one piece, the first
            // non-empty piece is used; for example ",5" splits to ["", "5"] and "5" is stored. A
            // single piece is stored as returned.
            String ctrlStrategy = BaseDataServiceHelper.getBdCtrlStrgy("pa_businessrule", String.valueOf(orgId));
            if (StringUtils.isNotEmpty(ctrlStrategy)) {
                String[] ctrlStrategyArr = ctrlStrategy.split(",");
                if (ctrlStrategyArr.length > 1) {
                    for (String ctr : ctrlStrategyArr) {
                        if (StringUtils.isNotEmpty(ctr)) {
                            bizRuleObject.set("ctrlstrategy", ctr);
                            break;
                        }
                    }
                } else {
                    bizRuleObject.set("ctrlstrategy", ctrlStrategy);
                }
            }
            fillFixFieldValue(bizRuleObject);
            bizRuleObject.set("name", name);
            // A fresh global id and the "IMPORT_" prefix are used every time. Exported number
            // "R001" becomes "IMPORT_R001", so repeated imports of one rule produce records with
            // the same number.
            bizRuleObject.set("number", "IMPORT_" + number);
            bizRuleObject.set("periodbasetype", "bd_period");
            if (StringUtils.isNotEmpty(periodTypeNumber)) {
                // A period type that was given must have resolved to an id; otherwise the import
                // of this rule stops with ValidateException.
                BaseDataItem baseDataItem = baseDataItemMap.get("bd_period_type");
                if (baseDataItem == null || baseDataItem.numberToIdMap.get(periodTypeNumber) == null) {
                    throw new ValidateException(String.format(ResManager.loadKDString("业务规则：%s对应的期间类型不存在，请检查期间类型配置。", "PABusinessRuleExportAndImportListPlugin_12", "fi-pa-formplugin", new Object[0]), periodTypeNumber));
                }
            }
            if (StringUtils.isNotEmpty(startPeriodNumber) || StringUtils.isNotEmpty(endPeriodNumber)) {
                BaseDataItem periodBaseDataItem = baseDataItemMap.get("bd_period");
                if (periodBaseDataItem == null) {
                    throw new ValidateException(ResManager.loadKDString("业务规则：期间不存在，请检查期间配置。", "PABusinessRuleExportAndImportListPlugin_13", "fi-pa-formplugin", new Object[0]));
                } else {
                    // Each period that was given must resolve, and the error names the number that
                    // failed. A period with an empty number is left unset.
                    if (StringUtils.isNotEmpty(startPeriodNumber)) {
                        Object startPeriodId = periodBaseDataItem.numberToIdMap.get(startPeriodNumber);
                        if (startPeriodId == null) {
                            throw new ValidateException(String.format(ResManager.loadKDString("当前系统中找不到编号为%s的起始期间，请检查期间配置。", "PABusinessRuleExportAndImportListPlugin_14", "fi-pa-formplugin", new Object[0]), startPeriodNumber));
                        } else {
                            setBaseDataId(bizRuleObject, "startperiod", startPeriodId);
                        }
                    }
                    if (StringUtils.isNotEmpty(endPeriodNumber)) {
                        Object endPeriodId = periodBaseDataItem.numberToIdMap.get(endPeriodNumber);
                        if (endPeriodId == null) {
                            throw new ValidateException(String.format(ResManager.loadKDString("当前系统中找不到编号为%s的结束期间，请检查期间配置。", "PABusinessRuleExportAndImportListPlugin_28", "fi-pa-formplugin", new Object[0]), endPeriodNumber));
                        } else {
                            setBaseDataId(bizRuleObject, "endperiod", endPeriodId);
                        }
                    }
                }
            }
            // The account type is checked and its id written through the "_id" field.
            if (StringUtils.isNotEmpty(accountTypeNumber)) {
                BaseDataItem baseDataItem = baseDataItemMap.get("pa_accounttype");
                if (baseDataItem == null || baseDataItem.numberToIdMap.get(accountTypeNumber) == null) {
                    throw new ValidateException(String.format(ResManager.loadKDString("业务规则：%s对应的科目表不存在，请检查科目表配置。", "PABusinessRuleExportAndImportListPlugin_15", "fi-pa-formplugin", new Object[0]), accountTypeNumber));
                }
                setBaseDataId(bizRuleObject, "accounttype", baseDataItem.numberToIdMap.get(accountTypeNumber));
            }
            if (StringUtils.isNotEmpty(accountFilter)) {
                // Base data ids inside the filter are cleared on every row before re-serializing,
                // so only the rest of the condition is carried over; ids from the exported rule
                // are not kept.
                FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(accountFilter, FilterCondition.class);
                List<SimpleFilterRow> filterRowList = filterCondition.getFilterRow();
                for (SimpleFilterRow filterRow : filterRowList) {
                    filterRow.setBaseDataIds(new ArrayList<>(0));
                }
                String filterStr = SerializationUtils.toJsonString(filterCondition);
                bizRuleObject.set("accountfilter_tag", filterStr);
            }
            bizRuleObject.set("desc", desc);
            if (stepMessage != null && stepMessage.length > 0) {
                DynamicObjectCollection stepEntry = bizRuleObject.getDynamicObjectCollection("stepentry");
                // Rows are appended in array order. Only columns 1 and 2 are read; the stored
                // position is not used.
                for (int i = 0; i < stepMessage.length; i++) {
                    String[] rowData = stepMessage[i];
                    DynamicObject rowObj = stepEntry.addNew();
                    rowObj.set("cardhandletype", rowData[1]);
                    rowObj.set("cardstepname", rowData[2]);
                }
                bizRuleObject.set("stepentry", stepEntry);
            }
            //占位值
            bizRuleObject.set("stepname", "xxx");
            bizRuleObject.set("handletype", "xxx");

            return bizRuleObject;
        }

        @Override
        void numberConvertId(Map<String, BaseDataItem> baseDataItemMap, Map<String, DynamicObject> dimensionMap) {

        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public String getAnalysisSystemNumber() {
            return analysisSystemNumber;
        }

        public void setAnalysisSystemNumber(String analysisSystemNumber) {
            this.analysisSystemNumber = analysisSystemNumber;
        }

        public String getAnalysisModelNumber() {
            return analysisModelNumber;
        }

        public void setAnalysisModelNumber(String analysisModelNumber) {
            this.analysisModelNumber = analysisModelNumber;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPeriodTypeNumber() {
            return periodTypeNumber;
        }

        public void setPeriodTypeNumber(String periodTypeNumber) {
            this.periodTypeNumber = periodTypeNumber;
        }

        public String getStartPeriodNumber() {
            return startPeriodNumber;
        }

        public void setStartPeriodNumber(String startPeriodNumber) {
            this.startPeriodNumber = startPeriodNumber;
        }

        public String getEndPeriodNumber() {
            return endPeriodNumber;
        }

        public void setEndPeriodNumber(String endPeriodNumber) {
            this.endPeriodNumber = endPeriodNumber;
        }

        public String getAccountTypeNumber() {
            return accountTypeNumber;
        }

        public void setAccountTypeNumber(String accountTypeNumber) {
            this.accountTypeNumber = accountTypeNumber;
        }

        public String getAccountFilter() {
            return accountFilter;
        }

        public void setAccountFilter(String accountFilter) {
            this.accountFilter = accountFilter;
        }

        public String[][] getStepMessage() {
            return stepMessage;
        }

        public void setStepMessage(String[][] stepMessage) {
            this.stepMessage = stepMessage;
        }
    }

    /**
     * Derivation rule data held as plain strings and string arrays on the same serializable base.
     */
    private static class ExtendDerivationRuleDynamicObject extends ExtendDynamicObject {
        private static final long serialVersionUID = -5260449199283975531L;
        private int stepIndex;
        private String name;
        private String[][] sendEntry;
        private String derivationMode;
        private String mappingMap;
        private String mappingMapType;
        private String mappingRelationShipNumber;
        private String entityConditionTag;
        private String derivationMulVal;
        private String[] sourceEntryEntity;
        private String[][] targetEntryEntity;
        private String[][] mtSourceEntryEntity;
        private String[][] mtTargetEntryEntity;
        private String[][] customEntryEntity;
    }
}
