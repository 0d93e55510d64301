package kd.fi.pa.formplugin;

import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.UploadListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.pa.enums.DimensionTypeEnum;

/**
 * 业务规则导入导出 列表插件
 */
public class PABusinessRuleExportAndImportListPlugin extends AbstractListPlugin implements UploadListener {

    /**
     * 导入数据校验异常
     */
    private static class ValidateException extends KDBizException {
        private static final long serialVersionUID = 6116024770916341768L;

        public ValidateException(String message) {
            super(message);
        }
    }

    /**
     * 派生规则扩展动态对象
     */
    private static class ExtendDerivationRuleDynamicObject extends ExtendDynamicObject {
        /**
         * Used only to identify the step in validation messages.
         */
        private int stepIndex;
        private String name;
        /**
         * Each row needs at least 5 columns: 0 is the dimension number, 1 is combofield, 2 is the
         * base-data type, 3 is the assistant-data type and 4 is the text tag. Shorter rows fail
         * with ArrayIndexOutOfBoundsException, not ValidateException.
         */
        private String[][] sendEntry;
        private String derivationMode;
        private String mappingMap;
        private String mappingMapType;
        private String mappingRelationShipNumber;
        private String entityConditionTag;
        private String derivationMulVal;
        /**
         * One dimension number per element, with no further columns.
         */
        private String[] sourceEntryEntity;
        /**
         * Each row needs 5 columns: 0 is the dimension number, 1 and 2 are default texts, 3 is the
         * base-data type and 4 is the assistant-data type.
         */
        private String[][] targetEntryEntity;
        /**
         * Each row needs 7 columns: 0 is the dimension number and 1 to 6 are the source and mapped
         * source field name, number and type.
         */
        private String[][] mtSourceEntryEntity;
        /**
         * Each row needs 11 columns. The dimension number is in column 7, not column 0. Columns 0
         * to 6 describe the mapped target field and 8 to 10 the target field.
         */
        private String[][] mtTargetEntryEntity;
        /**
         * Each row needs 12 columns. Column 2 is an optional source dimension number and column 6
         * a required target dimension number.
         */
        private String[][] customEntryEntity;

        /**
         * Builds a new, unsaved pa_derivationrule from this step's imported fields. It resolves
         * every dimension number against the given analysis model. The first reference that cannot
         * be resolved or has the wrong type throws ValidateException, with the step index, the
         * step name and a 1-based row number. Rows already added stay on a rule that is never
         * returned.
         */
        @Override
        DynamicObject createDynamicObject(Map<String, BaseDataItem> baseDataItemMap, boolean isId,
                                          DynamicObject analysisModel, Long orgId) {
            // 分析模型中的维度，按编号索引
            DynamicObjectCollection dimEntryCols = analysisModel.getDynamicObjectCollection("dimension_entry");
            // Collectors.toMap throws IllegalStateException if two rows of dimension_entry share a
            // dimension number, so each number may appear only once in the model. Lookups below
            // are by number, not by id.
            Map<String, DynamicObject> dimensionMap = dimEntryCols.stream()
                    .map(row -> row.getDynamicObject("dimension"))
                    .collect(Collectors.toMap(dim -> dim.getString("number"), dim -> dim));
            numberConvertId(baseDataItemMap, dimensionMap);
            DynamicObject derivationRule = BusinessDataServiceHelper.newDynamicObject("pa_derivationrule");
            // A fresh global id is taken on every call, so importing the same step twice yields
            // two distinct rules rather than an update.
            derivationRule.set("id", Long.valueOf(DB.genGlobalLongId()));
            derivationRule.set("analysissystem", analysisModel.get("analysis_system"));
            derivationRule.set("analysismodel", analysisModel);
            fillFixFieldValue(derivationRule);
            // The same loaded org object is used for the use, create and owning org.
            DynamicObject orgObj = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
            derivationRule.set("useOrg", orgObj);
            derivationRule.set("createorg", orgObj);
            derivationRule.set("org", orgObj);
            String ctrlStrategy = BaseDataServiceHelper.getBdCtrlStrgy("pa_businessrule", String.valueOf(orgId));
            if (StringUtils.isNotEmpty(ctrlStrategy)) {
                String[] ctrlStrategyArr = ctrlStrategy.split(",");
                // With several comma-separated strategies, the first non-empty one wins. For
                // example, ",2" splits into ["", "2"] and stores "2". A string with no comma is
                // stored unchanged. If the lookup returns nothing, ctrlstrategy is left unset.
                if (ctrlStrategyArr.length > 1) {
                    // 取第一个非空的管控策略
                    for (String ctr : ctrlStrategyArr) {
                        if (StringUtils.isNotEmpty(ctr)) {
                            derivationRule.set("ctrlstrategy", ctr);
                            break;
                        }
                    }
                } else {
                    derivationRule.set("ctrlstrategy", ctrlStrategy);
                }
            }
            derivationRule.set("name", name);
            // 发送方
            DynamicObjectCollection sendEntryCols = derivationRule.getDynamicObjectCollection("sendentryentity");
            if (this.sendEntry != null) {
                int index = 1;
                for (String[] sendRow : this.sendEntry) {
                    DynamicObject dimObj = dimensionMap.get(sendRow[0]);
                    if (dimObj == null) {
                        throw new ValidateException(String.format(ResManager.loadKDString("\u6267\u884c\u987a\u5e8f\u4e3a%1$s\u7684\u6b65\u9aa4%2$s\uff1a\u53d1\u9001\u65b9\u7b2c%3$s\u884c\u627e\u4e0d\u5230\u7f16\u53f7\u4e3a%4$s\u7684\u7ef4\u5ea6\uff0c\u8bf7\u68c0\u67e5\u7ef4\u5ea6\u914d\u7f6e\u3002",
                                "PABusinessRuleExportAndImportListPlugin_30", "fi-pa-formplugin", new Object[0]),
                                Integer.valueOf(stepIndex), name, Integer.valueOf(index), sendRow[0]));
                    }
                    DynamicObject rowData = sendEntryCols.addNew();
                    setBaseDataId(rowData, "senddimension", dimObj.getPkValue());
                    rowData.set("combofield", sendRow[1]);
                    DimensionTypeEnum dimType = DimensionTypeEnum.getEnum(dimObj.getString("dimensiontype"));
                    // A base-data type may be given only for DATABASE or PERIOD dimensions. An
                    // empty value passes for any dimension type. An unrecognised dimensiontype
                    // fails here whenever a value is given.
                    if (StringUtils.isNotEmpty(sendRow[2]) && dimType != DimensionTypeEnum.DATABASE
                            && dimType != DimensionTypeEnum.PERIOD) {
                        throw new ValidateException(String.format(ResManager.loadKDString("\u6267\u884c\u987a\u5e8f\u4e3a%1$s\u7684\u6b65\u9aa4%2$s\uff1a\u53d1\u9001\u65b9\u7b2c%3$s\u884c\u7f16\u53f7\u4e3a%4$s\u7684\u7ef4\u5ea6\uff0c\u7ef4\u5ea6\u7c7b\u578b\u4e0d\u4e00\u81f4\uff0c\u8bf7\u68c0\u67e5\u7ef4\u5ea6\u914d\u7f6e\u3002",
                                "PABusinessRuleExportAndImportListPlugin_41", "fi-pa-formplugin", new Object[0]),
                                Integer.valueOf(stepIndex), name, Integer.valueOf(index), sendRow[0]));
                    }
                    rowData.set("dimensiontype_basedata", sendRow[2]);
                    // An assistant-data type may be given only for ASSISTANTDATA dimensions. The
                    // same rule applies to the target rows below.
                    if (StringUtils.isNotEmpty(sendRow[3]) && dimType != DimensionTypeEnum.ASSISTANTDATA) {
                        throw new ValidateException(String.format(ResManager.loadKDString("\u6267\u884c\u987a\u5e8f\u4e3a%1$s\u7684\u6b65\u9aa4%2$s\uff1a\u53d1\u9001\u65b9\u7b2c%3$s\u884c\u7f16\u53f7\u4e3a%4$s\u7684\u7ef4\u5ea6\uff0c\u7ef4\u5ea6\u7c7b\u578b\u4e0d\u4e00\u81f4\uff0c\u8bf7\u68c0\u67e5\u7ef4\u5ea6\u914d\u7f6e\u3002",
                                "PABusinessRuleExportAndImportListPlugin_41", "fi-pa-formplugin", new Object[0]),
                                Integer.valueOf(stepIndex), name, Integer.valueOf(index), sendRow[0]));
                    }
                    rowData.set("dimensiontype_assistant", sendRow[3]);
                    rowData.set("dimensiontext_tag", sendRow[4]);
                    // Counts rows from 1 so the number in the message matches the user's row.
                    index++;
                }
            }
            derivationRule.set("derivationmode", derivationMode);
            derivationRule.set("mappingmap", mappingMap);
            derivationRule.set("mappingmaptype", mappingMapType);
            // The metadata lookup only proves that the entity exists; its result is discarded. Any
            // exception it throws becomes a ValidateException. The field was already set above,
            // but the rule is never returned on failure.
            if (StringUtils.isNotEmpty(mappingMapType)) {
                try {
                    EntityMetadataCache.getDataEntityType(mappingMapType);
                } catch (Exception e) {
                    throw new ValidateException(String.format(ResManager.loadKDString("\u6267\u884c\u987a\u5e8f\u4e3a%1$s\u7684\u6b65\u9aa4%2$s\uff1a\u63a5\u6536\u65b9\u627e\u4e0d\u5230\u7f16\u53f7\u4e3a%3$s\u7684\u6765\u6e90\u57fa\u7840\u8d44\u6599\u3002",
                            "PABusinessRuleExportAndImportListPlugin_39", "fi-pa-formplugin", new Object[0]),
                            Integer.valueOf(stepIndex), name, mappingMapType));
                }
            }
            if (StringUtils.isNotEmpty(mappingRelationShipNumber)) {
                // Relationship numbers resolve only through the pa_mappingrelationship entry of
                // baseDataItemMap. A missing entry and an unknown number give the same error.
                BaseDataItem baseDataItem = baseDataItemMap.get("pa_mappingrelationship");
                if (baseDataItem == null || baseDataItem.numberToIdMap.get(mappingRelationShipNumber) == null) {
                    throw new ValidateException(String.format(ResManager.loadKDString("\u6267\u884c\u987a\u5e8f\u4e3a%1$s\u7684\u6b65\u9aa4%2$s\uff1a\u5f53\u524d\u7cfb\u7edf\u4e2d\u627e\u4e0d\u5230\u7f16\u53f7\u4e3a%3$s\u7684\u6620\u5c04\u5173\u7cfb\uff0c\u8bf7\u68c0\u67e5\u6620\u5c04\u5173\u7cfb\u914d\u7f6e\u3002",
                            "PABusinessRuleExportAndImportListPlugin_16", "fi-pa-formplugin", new Object[0]),
                            Integer.valueOf(stepIndex), name, mappingRelationShipNumber));
                }
                setBaseDataId(derivationRule, "mappingrelationship",
                        baseDataItem.numberToIdMap.get(mappingRelationShipNumber));
            }
            derivationRule.set("entitycondtionjson_tag", entityConditionTag);
            // 未指定时默认为 A
            derivationMulVal = StringUtils.isEmpty(derivationMulVal) ? "A" : derivationMulVal;
            derivationRule.set("derivationmulval", derivationMulVal);
            // 接收方源维度
            DynamicObjectCollection sourceEntryCols = derivationRule.getDynamicObjectCollection("source_entryentity");
            if (sourceEntryEntity != null) {
                for (int i = 0; i < sourceEntryEntity.length; i++) {
                    // The message reports i + 1 so rows are counted from 1, as in the sender loop.
                    DynamicObject dimObj = dimensionMap.get(sourceEntryEntity[i]);
                    if (dimObj == null) {
                        throw new ValidateException(String.format(ResManager.loadKDString("\u6267\u884c\u987a\u5e8f\u4e3a%1$s\u7684\u6b65\u9aa4%2$s\uff1a\u63a5\u6536\u65b9\u6e90\u7ef4\u5ea6\u7b2c%3$s\u884c\u627e\u4e0d\u5230\u7f16\u53f7\u4e3a%4$s\u7684\u7ef4\u5ea6\uff0c\u8bf7\u68c0\u67e5\u7ef4\u5ea6\u914d\u7f6e\u3002",
                                "PABusinessRuleExportAndImportListPlugin_33", "fi-pa-formplugin", new Object[0]),
                                Integer.valueOf(stepIndex), name, Integer.valueOf(i + 1), sourceEntryEntity[i]));
                    }
                    DynamicObject rowData = sourceEntryCols.addNew();
                    setBaseDataId(rowData, "sourcefield", dimObj.getPkValue());
                }
                derivationRule.set("source_entryentity", sourceEntryCols);
            }
            // 接收方目标维度
            DynamicObjectCollection targetEntryCols = derivationRule.getDynamicObjectCollection("target_entryentity");
            if (targetEntryEntity != null) {
                for (int i = 0; i < targetEntryEntity.length; i++) {
                    String[] targetRow = targetEntryEntity[i];
                    DynamicObject dimObj = dimensionMap.get(targetRow[0]);
                    if (dimObj == null) {
                        throw new ValidateException(String.format(ResManager.loadKDString("\u6267\u884c\u987a\u5e8f\u4e3a%1$s\u7684\u6b65\u9aa4%2$s\uff1a\u63a5\u6536\u65b9\u76ee\u6807\u7ef4\u5ea6\u7b2c%3$s\u884c\u627e\u4e0d\u5230\u7f16\u53f7\u4e3a%4$s\u7684\u7ef4\u5ea6\uff0c\u8bf7\u68c0\u67e5\u7ef4\u5ea6\u914d\u7f6e\u3002",
                                "PABusinessRuleExportAndImportListPlugin_31", "fi-pa-formplugin", new Object[0]),
                                Integer.valueOf(stepIndex), name, Integer.valueOf(i + 1), targetRow[0]));
                    }
                    DynamicObject rowData = targetEntryCols.addNew();
                    setBaseDataId(rowData, "targetfield", dimObj.getPkValue());
                    rowData.set("default_text_e", targetRow[1]);
                    rowData.set("default_text", targetRow[2]);
                    DimensionTypeEnum dimType = DimensionTypeEnum.getEnum(dimObj.getString("dimensiontype"));
                    // This is the same type rule as for the sender, applied to columns 3 and 4 of
                    // a target row.
                    if (StringUtils.isNotEmpty(targetRow[3]) && dimType != DimensionTypeEnum.DATABASE
                            && dimType != DimensionTypeEnum.PERIOD) {
                        throw new ValidateException(String.format(ResManager.loadKDString("\u6267\u884c\u987a\u5e8f\u4e3a%1$s\u7684\u6b65\u9aa4%2$s\uff1a\u63a5\u6536\u65b9\u76ee\u6807\u7ef4\u5ea6\u7b2c%3$s\u884c\u7f16\u53f7\u4e3a%4$s\u7684\u7ef4\u5ea6\uff0c\u7ef4\u5ea6\u7c7b\u578b\u4e0d\u4e00\u81f4\uff0c\u8bf7\u68c0\u67e5\u7ef4\u5ea6\u914d\u7f6e\u3002",
                                "PABusinessRuleExportAndImportListPlugin_42", "fi-pa-formplugin", new Object[0]),
                                Integer.valueOf(stepIndex), name, Integer.valueOf(i + 1), targetRow[0]));
                    }
                    rowData.set("fieldtype_basedata", targetRow[3]);
                    if (StringUtils.isNotEmpty(targetRow[4]) && dimType != DimensionTypeEnum.ASSISTANTDATA) {
                        throw new ValidateException(String.format(ResManager.loadKDString("\u6267\u884c\u987a\u5e8f\u4e3a%1$s\u7684\u6b65\u9aa4%2$s\uff1a\u63a5\u6536\u65b9\u76ee\u6807\u7ef4\u5ea6\u7b2c%3$s\u884c\u7f16\u53f7\u4e3a%4$s\u7684\u7ef4\u5ea6\uff0c\u7ef4\u5ea6\u7c7b\u578b\u4e0d\u4e00\u81f4\uff0c\u8bf7\u68c0\u67e5\u7ef4\u5ea6\u914d\u7f6e\u3002",
                                "PABusinessRuleExportAndImportListPlugin_42", "fi-pa-formplugin", new Object[0]),
                                Integer.valueOf(stepIndex), name, Integer.valueOf(i + 1), targetRow[0]));
                    }
                    rowData.set("fieldtype_assistant", targetRow[4]);
                }
                derivationRule.set("target_entryentity", targetEntryCols);
            }
            // 接收方关联条件
            DynamicObjectCollection mtSourceEntryCols = derivationRule.getDynamicObjectCollection("mt_source_entryentity");
            if (mtSourceEntryEntity != null) {
                for (int i = 0; i < mtSourceEntryEntity.length; i++) {
                    String[] mtSourceRow = mtSourceEntryEntity[i];
                    DynamicObject dimObj = dimensionMap.get(mtSourceRow[0]);
                    if (dimObj == null) {
                        throw new ValidateException(String.format(ResManager.loadKDString("\u6267\u884c\u987a\u5e8f\u4e3a%1$s\u7684\u6b65\u9aa4%2$s\uff1a\u63a5\u6536\u65b9\u5173\u8054\u6761\u4ef6\u7b2c%3$s\u884c\u627e\u4e0d\u5230\u7f16\u53f7\u4e3a%4$s\u7684\u6e90\u7ef4\u5ea6\uff0c\u8bf7\u68c0\u67e5\u7ef4\u5ea6\u914d\u7f6e\u3002",
                                "PABusinessRuleExportAndImportListPlugin_34", "fi-pa-formplugin", new Object[0]),
                                Integer.valueOf(stepIndex), name, Integer.valueOf(i + 1), mtSourceRow[0]));
                    }
                    DynamicObject rowData = mtSourceEntryCols.addNew();
                    setBaseDataId(rowData, "mt_source", dimObj.getPkValue());
                    rowData.set("mt_sourcefield", mtSourceRow[1]);
                    rowData.set("mt_sourcefield_number", mtSourceRow[2]);
                    rowData.set("mt_sourcefield_type", mtSourceRow[3]);
                    rowData.set("mt_m_sourcefield", mtSourceRow[4]);
                    rowData.set("mt_m_sourcefield_number", mtSourceRow[5]);
                    rowData.set("mt_m_sourcefield_type", mtSourceRow[6]);
                }
                derivationRule.set("mt_source_entryentity", mtSourceEntryCols);
            }
            // 接收方赋值到目标维度
            DynamicObjectCollection mtTargetEntryCols = derivationRule.getDynamicObjectCollection("mt_target_entryentity");
            if (mtTargetEntryEntity != null) {
                for (int i = 0; i < mtTargetEntryEntity.length; i++) {
                    String[] mtTargetRow = mtTargetEntryEntity[i];
                    // The target dimension is looked up from column 7. The mapped-field columns
                    // before it are copied as plain text without validation.
                    DynamicObject dimObj = dimensionMap.get(mtTargetRow[7]);
                    if (dimObj == null) {
                        throw new ValidateException(String.format(ResManager.loadKDString("\u6267\u884c\u987a\u5e8f\u4e3a%1$s\u7684\u6b65\u9aa4%2$s\uff1a\u63a5\u6536\u65b9\u8d4b\u503c\u5230\u76ee\u6807\u7ef4\u5ea6\u7b2c%3$s\u884c\u627e\u4e0d\u5230\u7f16\u53f7\u4e3a%4$s\u7684\u76ee\u6807\u7ef4\u5ea6\uff0c\u8bf7\u68c0\u67e5\u7ef4\u5ea6\u914d\u7f6e\u3002",
                                "PABusinessRuleExportAndImportListPlugin_32", "fi-pa-formplugin", new Object[0]),
                                Integer.valueOf(stepIndex), name, Integer.valueOf(i + 1), mtTargetRow[7]));
                    }
                    DynamicObject rowData = mtTargetEntryCols.addNew();
                    rowData.set("mt_m_targetfield", mtTargetRow[0]);
                    rowData.set("mt_m_targetfield_number", mtTargetRow[1]);
                    rowData.set("mt_m_targetfield_type", mtTargetRow[2]);
                    rowData.set("mt_m_default_text_e", mtTargetRow[3]);
                    rowData.set("mt_m_default_text", mtTargetRow[4]);
                    rowData.set("mt_m_fieldtype_basedata", mtTargetRow[5]);
                    rowData.set("mt_m_fieldtype_assistant", mtTargetRow[6]);
                    setBaseDataId(rowData, "mt_target", dimObj.getPkValue());
                    rowData.set("mt_targetfield", mtTargetRow[8]);
                    rowData.set("mt_targetfield_number", mtTargetRow[9]);
                    rowData.set("mt_targetfield_type", mtTargetRow[10]);
                }
                derivationRule.set("mt_target_entryentity", mtTargetEntryCols);
            }
            // 自定义条件
            DynamicObjectCollection customEntryEntityCols = derivationRule.getDynamicObjectCollection("custom_entryentity");
            if (customEntryEntity != null) {
                for (int i = 0; i < customEntryEntity.length; i++) {
                    DynamicObject rowData = customEntryEntityCols.addNew();
                    rowData.set("filtercondition", customEntryEntity[i][0]);
                    rowData.set("filterconditionjson_tag", customEntryEntity[i][1]);
                    // An empty source dimension leaves sourcedim unset rather than failing. A
                    // non-empty one must resolve.
                    if (StringUtils.isNotEmpty(customEntryEntity[i][2])) {
                        DynamicObject dimObj = dimensionMap.get(customEntryEntity[i][2]);
                        if (dimObj == null) {
                            throw new ValidateException(String.format(ResManager.loadKDString("\u6267\u884c\u987a\u5e8f\u4e3a%1$s\u7684\u6b65\u9aa4%2$s\uff1a\u81ea\u5b9a\u4e49\u6761\u4ef6\u7b2c%3$s\u884c\u627e\u4e0d\u5230\u7f16\u53f7\u4e3a%4$s\u7684\u6e90\u7ef4\u5ea6\uff0c\u8bf7\u68c0\u67e5\u7ef4\u5ea6\u914d\u7f6e\u3002",
                                    "PABusinessRuleExportAndImportListPlugin_46", "fi-pa-formplugin", new Object[0]),
                                    Integer.valueOf(stepIndex), name, Integer.valueOf(i + 1), customEntryEntity[i][2]));
                        }
                        rowData.set("sourcedim", dimObj.getPkValue());
                    }
                    rowData.set("sourcedimfield", customEntryEntity[i][3]);
                    rowData.set("sourcedimfieldnum", customEntryEntity[i][4]);
                    rowData.set("sourcedimfieldtype", customEntryEntity[i][5]);
                    // Unlike the source dimension, the target dimension is always required. An
                    // empty column 6 finds no dimension and throws.
                    DynamicObject dimObj = dimensionMap.get(customEntryEntity[i][6]);
                    if (dimObj == null) {
                        throw new ValidateException(String.format(ResManager.loadKDString("\u6267\u884c\u987a\u5e8f\u4e3a%1$s\u7684\u6b65\u9aa4%2$s\uff1a\u81ea\u5b9a\u4e49\u6761\u4ef6\u7b2c%3$s\u884c\u627e\u4e0d\u5230\u7f16\u53f7\u4e3a%4$s\u7684\u76ee\u6807\u7ef4\u5ea6\uff0c\u8bf7\u68c0\u67e5\u7ef4\u5ea6\u914d\u7f6e\u3002",
                                "PABusinessRuleExportAndImportListPlugin_47", "fi-pa-formplugin", new Object[0]),
                                Integer.valueOf(stepIndex), name, Integer.valueOf(i + 1), customEntryEntity[i][6]));
                    }
                    rowData.set("targetdim", dimObj.getPkValue());
                    rowData.set("targetdimfield", customEntryEntity[i][7]);
                    rowData.set("targetdimfieldnum", customEntryEntity[i][8]);
                    rowData.set("targetdimfieldtype", customEntryEntity[i][9]);
                    rowData.set("defaulttext", customEntryEntity[i][10]);
                    rowData.set("defaulttextvalue", customEntryEntity[i][11]);
                }
                derivationRule.set("custom_entryentity", customEntryEntityCols);
            }
            // The rule is returned without being saved; persisting it is left to the caller.
            return derivationRule;
        }
    }
}
