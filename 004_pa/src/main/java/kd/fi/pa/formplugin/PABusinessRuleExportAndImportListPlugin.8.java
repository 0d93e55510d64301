package kd.fi.pa.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.pa.common.enums.NegativeShareFactorTypeEnum;
import kd.fi.pa.common.enums.TailDifferenceTypeEnum;
import kd.fi.pa.common.enums.ZeroShareFactorTypeEnum;
import kd.fi.pa.enums.AllocationFlagEnum;
import kd.fi.pa.enums.DimensionTypeEnum;

/**
 * List plugin that exports and imports business rules, also acting as an upload listener. Imported
 * data carries numbers rather than ids, so each reference is resolved against the target system
 * before a rule object is built.
 */
public class PABusinessRuleExportAndImportListPlugin extends AbstractListPlugin implements UploadListener {

    /**
     * Raised when imported data cannot be mapped onto the current system. Every message names the
     * step's execution order and name, so the user can find the failing step in the file.
     */
    private static class ValidateException extends KDBizException {

        private static final long serialVersionUID = 6116024770916341768L;

        public ValidateException(String message) {
            super(message);
        }
    }

    /**
     * One imported share-rule step, held as plain fields. createDynamicObject turns these into a
     * new pa_sharerulenew object bound to a given analysis model.
     */
    private static class ExtendShareRuleDynamicObject extends ExtendDynamicObject {

        /**
         * Used only in error messages, as the step's execution order.
         */
        private int stepIndex;

        private String name;
        private String[] shareMeasureNumbers;
        /**
         * Each row is read at indexes 0 to 6: dimension number, combo value, dimension value,
         * dimension id, text tag, name, and dimension type. A shorter row throws
         * ArrayIndexOutOfBoundsException.
         */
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
        /**
         * Same seven-column layout as sendEntryEntity, mapped onto the receive-side fields.
         */
        private String[][] receiveEntryEntity;
        private boolean inputRatioBox;
        /**
         * Only index 1 (value text) and index 2 (data id) are read from each row.
         */
        private String[][] saveSubFlexData;
        private boolean limitBox;
        private String limitType;
        /**
         * Index 1 of each row must be JSON object text whose keys end in "_<position>".
         */
        private String[][] saveSubLimit;
        /**
         * Columns: target dimension number, flag type, value text, value, source dimension number.
         */
        private String[][] flagEntryEntity;

        /**
         * Builds the rule in memory without saving it. It stops at the first reference that cannot
         * be resolved, throwing ValidateException, so no partly mapped rule is returned.
         */
        @Override
        DynamicObject createDynamicObject(Map<String, BaseDataItem> baseDataItemMap, boolean isId,
                                          DynamicObject analysisModel, Long orgId) {
            DynamicObjectCollection dimEntryCols = analysisModel.getDynamicObjectCollection("dimension_entry");
            // Collectors.toMap throws IllegalStateException if two dimension rows of the model
            // share a number. The same applies to measures below.
            Map<String, DynamicObject> dimensionMap = dimEntryCols.stream()
                    .map(dimRow -> dimRow.getDynamicObject("dimension"))
                    .collect(Collectors.toMap(dimObj -> dimObj.getString("number"), dimObj -> dimObj));
            numberConvertId(baseDataItemMap, dimensionMap);
            DynamicObjectCollection measureCols = analysisModel.getDynamicObjectCollection("measure_entry");
            Map<String, DynamicObject> measureMap = measureCols.stream()
                    .map(measureRow -> measureRow.getDynamicObject("measure"))
                    .collect(Collectors.toMap(measureObj -> measureObj.getString("number"), measureObj -> measureObj));
            DynamicObject shareRule = BusinessDataServiceHelper.newDynamicObject("pa_sharerulenew");
            // A fresh global id on every call, so importing the same step twice yields two
            // distinct rules.
            shareRule.set("id", DB.genGlobalLongId());
            shareRule.set("name", this.name);
            shareRule.set("analysissystem", analysisModel.get("analysis_system"));
            shareRule.set("analysismodel", analysisModel);
            fillFixFieldValue(shareRule);
            DynamicObjectCollection shareMeasureCols = shareRule.getDynamicObjectCollection("mulbasedatafield");
            // A null array adds no rows and leaves the collection as created.
            if (this.shareMeasureNumbers != null) {
                for (int i = 0; i < this.shareMeasureNumbers.length; i++) {
                    DynamicObject rowData = shareMeasureCols.addNew();
                    DynamicObject measureObj = measureMap.get(this.shareMeasureNumbers[i]);
                    if (measureObj == null) {
                        // The row is already added, but the exception discards the whole rule, so
                        // the dangling row never escapes.
                        throw new ValidateException(String.format(ResManager.loadKDString(
                                "执行顺序为%1$s的步骤%2$s：当前系统中找不到编号为%3$s的度量，请检查度量配置。", "PABusinessRuleExportAndImportListPlugin_24", "fi-pa-formplugin", new Object[0]),
                                this.stepIndex, this.name, this.shareMeasureNumbers[i]));
                    }
                    setBaseDataId(rowData, "fbasedataid", measureObj.getPkValue());
                }
                shareRule.set("mulbasedatafield", shareMeasureCols);
            }
            // The defaults below apply only when the field was absent from the imported data. For
            // example, a step without a send rate imports with rate 100 and rate type "A".
            if (this.sendRateType == null) {
                shareRule.set("sendratetype", "A");
            } else {
                shareRule.set("sendratetype", this.sendRateType);
            }
            if (this.sendRate == null) {
                shareRule.set("sendrate", new BigDecimal(100));
            } else {
                shareRule.set("sendrate", this.sendRate);
            }
            // An empty number is treated like an absent one. The lookup only runs when a number is
            // present.
            if (StringUtils.isNotEmpty(this.fasIndexSendRateNumber)) {
                BaseDataItem baseDataItem = baseDataItemMap.get("pa_fasindex");
                // A missing pa_fasindex entry in the map is reported the same way as an unknown
                // number.
                if (baseDataItem == null || baseDataItem.numberToIdMap.get(this.fasIndexSendRateNumber) == null) {
                    throw new ValidateException(String.format(ResManager.loadKDString(
                            "执行顺序为%1$s的步骤%2$s：当前系统中找不到编号为%3$s的指标，请检查指标配置。", "PABusinessRuleExportAndImportListPlugin_63", "fi-pa-formplugin", new Object[0]),
                            this.stepIndex, this.name, this.fasIndexSendRateNumber));
                }
                setBaseDataId(shareRule, "fasindexsendrate",
                        baseDataItem.numberToIdMap.get(this.fasIndexSendRateNumber));
            }
            if (this.tailDifferenceType == null) {
                shareRule.set("taildifferencetype", TailDifferenceTypeEnum.MAX_RATE.getType());
            } else {
                shareRule.set("taildifferencetype", this.tailDifferenceType);
            }
            if (this.negativeShareFactorType == null) {
                shareRule.set("negativesharefactortype", NegativeShareFactorTypeEnum.getDefaultValue().getType());
            } else {
                shareRule.set("negativesharefactortype", this.negativeShareFactorType);
            }
            if (this.zeroShareFactorType == null) {
                shareRule.set("zerosharefactortype", ZeroShareFactorTypeEnum.getDefaultValue().getType());
            } else {
                shareRule.set("zerosharefactortype", this.zeroShareFactorType);
            }
            if (this.addShareFlag == null) {
                shareRule.set("addshareflag", Boolean.FALSE);
            } else {
                shareRule.set("addshareflag", this.addShareFlag);
            }
            DynamicObjectCollection sendEntryCols = shareRule.getDynamicObjectCollection("sendentryentity");
            if (this.sendEntryEntity != null) {
                for (int i = 0; i < this.sendEntryEntity.length; i++) {
                    String[] sendEntry = this.sendEntryEntity[i];
                    DynamicObject dimObj = dimensionMap.get(sendEntry[0]);
                    if (dimObj == null) {
                        throw new ValidateException(String.format(ResManager.loadKDString(
                                "执行顺序为%1$s的步骤%2$s：发送方第%3$s行找不到编号为%4$s的维度，请检查维度配置。", "PABusinessRuleExportAndImportListPlugin_30", "fi-pa-formplugin", new Object[0]),
                                this.stepIndex, this.name, i + 1, sendEntry[0]));
                    }
                    DimensionTypeEnum dimType = DimensionTypeEnum.getEnum(dimObj.getString("dimensiontype"));
                    DynamicObject rowData = sendEntryCols.addNew();
                    setBaseDataId(rowData, "senddimension", dimObj.getPkValue());
                    rowData.set("combofield", sendEntry[1]);
                    rowData.set("dimensionvalue", sendEntry[2]);
                    rowData.set("dimensionid", sendEntry[3]);
                    rowData.set("dimensiontext_tag", sendEntry[4]);
                    rowData.set("sendmatename", sendEntry[5]);
                    // The type check only runs when the exported type is non-empty. An empty type
                    // skips the check and is stored as given.
                    if (StringUtils.isNotEmpty(sendEntry[6])
                            && dimType != DimensionTypeEnum.getEnum(sendEntry[6])) {
                      throw new ValidateException(String.format(ResManager.loadKDString(
                          "执行顺序为%1$s的步骤%2$s：发送方第%3$s行编号为%4$s的维度，维度类型不一致，请检查维度配置。", "PABusinessRuleExportAndImportListPlugin_41", "fi-pa-formplugin", new Object[0]),
                          this.stepIndex, this.name, i + 1, sendEntry[0]));
                    }
                    rowData.set("senddimtype", sendEntry[6]);
                }
                shareRule.set("sendentryentity", sendEntryCols);
            }
            // Copied as is, with no validation.
            shareRule.set("receiverule", this.receiveRule);
            if (StringUtils.isNotEmpty(this.shareFactorNumber)) {
                BaseDataItem baseDataItem = baseDataItemMap.get("pa_sharefactor");
                if (baseDataItem == null || baseDataItem.numberToIdMap.get(this.shareFactorNumber) == null) {
                    throw new ValidateException(String.format(ResManager.loadKDString(
                            "执行顺序为%1$s的步骤%2$s：当前系统中找不到编号为%3$s的分摊因子，请检查分摊因子配置。", "PABusinessRuleExportAndImportListPlugin_25", "fi-pa-formplugin", new Object[0]),
                            this.stepIndex, this.name, this.shareFactorNumber));
                }
                setBaseDataId(shareRule, "sharefactor",
                        baseDataItem.numberToIdMap.get(this.shareFactorNumber));
            }
            if (StringUtils.isNotEmpty(this.measureNumber)) {
                DynamicObject measureObj = measureMap.get(this.measureNumber);
                if (measureObj == null) {
                    throw new ValidateException(String.format(ResManager.loadKDString(
                            "执行顺序为%1$s的步骤%2$s：当前系统中找不到编号为%3$s的度量，请检查度量配置。", "PABusinessRuleExportAndImportListPlugin_24", "fi-pa-formplugin", new Object[0]),
                            this.stepIndex, this.name, this.measureNumber));
                }
                setBaseDataId(shareRule, "measure", measureObj.getPkValue());
            }
            if (StringUtils.isNotEmpty(this.fasIndexNumber)) {
                BaseDataItem baseDataItem = baseDataItemMap.get("pa_fasindex");
                if (baseDataItem == null || baseDataItem.numberToIdMap.get(this.fasIndexNumber) == null) {
                    throw new ValidateException(String.format(ResManager.loadKDString(
                            "执行顺序为%1$s的步骤%2$s：当前系统中找不到编号为%3$s的指标，请检查指标配置。", "PABusinessRuleExportAndImportListPlugin_63", "fi-pa-formplugin", new Object[0]),
                            this.stepIndex, this.name, this.fasIndexNumber));
                }
                setBaseDataId(shareRule, "fasindex",
                        baseDataItem.numberToIdMap.get(this.fasIndexNumber));
            }
            // Unlike the other references, filter rows are kept rather than resolved. Their base
            // data ids are emptied and the condition is re-serialized into the tag field.
            if (StringUtils.isNotEmpty(this.accountFilter)) {
                FilterCondition filterCondition = SerializationUtils.fromJsonString(this.accountFilter,
                        FilterCondition.class);
                List<SimpleFilterRow> filterRowList = filterCondition.getFilterRow();
                // base data ids of the source system are not valid here
                for (SimpleFilterRow filterRow : filterRowList) {
                    filterRow.setBaseDataIds(new ArrayList<>(0));
                }
                String filterStr = SerializationUtils.toJsonString(filterCondition);
                shareRule.set("accountfilter_tag", filterStr);
            }
            if (this.relationGroupDimNumbers != null) {
                DynamicObjectCollection relatedGroupDimCols = shareRule.getDynamicObjectCollection("relatedgroupdim");
                for (int i = 0; i < this.relationGroupDimNumbers.length; i++) {
                    DynamicObject dimObj = dimensionMap.get(this.relationGroupDimNumbers[i]);
                    if (dimObj == null) {
                        throw new ValidateException(String.format(ResManager.loadKDString(
                                "执行顺序为%1$s的步骤%2$s：接收方找不到编号为%3$s的关联分组维度，请检查维度配置。", "PABusinessRuleExportAndImportListPlugin_35", "fi-pa-formplugin", new Object[0]),
                                this.stepIndex, this.name, this.relationGroupDimNumbers[i]));
                    }
                    DynamicObject rowData = relatedGroupDimCols.addNew();
                    setBaseDataId(rowData, "fbasedataid", dimObj.getPkValue());
                }
                shareRule.set("relatedgroupdim", relatedGroupDimCols);
            }
            // The receive side mirrors the send side, including the optional dimension-type check.
            DynamicObjectCollection receiveEntryCols = shareRule.getDynamicObjectCollection("receiveentryentity");
            if (this.receiveEntryEntity != null) {
                for (int i = 0; i < this.receiveEntryEntity.length; i++) {
                    String[] receiveEntry = this.receiveEntryEntity[i];
                    DynamicObject dimObj = dimensionMap.get(receiveEntry[0]);
                    if (dimObj == null) {
                        throw new ValidateException(String.format(ResManager.loadKDString(
                                "执行顺序为%1$s的步骤%2$s：接收方条件第%3$s行找不到编号为%4$s的维度，请检查维度配置。", "PABusinessRuleExportAndImportListPlugin_36", "fi-pa-formplugin", new Object[0]),
                                this.stepIndex, this.name, i + 1, receiveEntry[0]));
                    }
                    DynamicObject rowData = receiveEntryCols.addNew();
                    setBaseDataId(rowData, "receivedimension", dimObj.getPkValue());
                    rowData.set("comboreceive", receiveEntry[1]);
                    rowData.set("receivedimvalue", receiveEntry[2]);
                    rowData.set("receivedimid", receiveEntry[3]);
                    rowData.set("receivedimensiontext_tag", receiveEntry[4]);
                    rowData.set("receivematename", receiveEntry[5]);
                    DimensionTypeEnum dimType = DimensionTypeEnum.getEnum(dimObj.getString("dimensiontype"));
                    if (StringUtils.isNotEmpty(receiveEntry[6])
                            && dimType != DimensionTypeEnum.getEnum(receiveEntry[6])) {
                      throw new ValidateException(String.format(ResManager.loadKDString(
                          "执行顺序为%1$s的步骤%2$s：接收方条件第%3$s行编号为%4$s的维度，维度类型不一致，请检查维度配置。", "PABusinessRuleExportAndImportListPlugin_43", "fi-pa-formplugin", new Object[0]),
                          this.stepIndex, this.name, i + 1, receiveEntry[0]));
                    }
                    rowData.set("receivedimtype", receiveEntry[6]);
                }
                shareRule.set("receiveentryentity", receiveEntryCols);
            }
            // Primitive flags, so a step without them imports as false.
            shareRule.set("inputratiobox", this.inputRatioBox);
            DynamicObjectCollection saveSubFlexDataCols = shareRule.getDynamicObjectCollection("savesubflexdata");
            if (this.saveSubFlexData != null) {
                for (int i = 0; i < this.saveSubFlexData.length; i++) {
                    String[] row = this.saveSubFlexData[i];
                    DynamicObject saveSubFlexData = saveSubFlexDataCols.addNew();
                    // The display field keeps at most 10 characters, while the tag keeps the full
                    // text. For example, "ABCDEFGHIJKL" is stored as "ABCDEFGHIJ". Null and short
                    // values pass through unchanged.
                    saveSubFlexData.set("subvalue", StringUtils.isNotEmpty(row[1]) && row[1].length() > 10
                            ? row[1].substring(0, 10) : row[1]);
                    saveSubFlexData.set("subvalue_tag", row[1]);
                    saveSubFlexData.set("subdataid", row[2]);
                }
                shareRule.set("savesubflexdata", saveSubFlexDataCols);
            }
            shareRule.set("limitbox", this.limitBox);
            shareRule.set("limittype", this.limitType);
            DynamicObjectCollection saveSubLimitCols = shareRule.getDynamicObjectCollection("savesublimit");
            if (this.saveSubLimit != null) {
                for (int i = 0; i < this.saveSubLimit.length; i++) {
                    String[] row = this.saveSubLimit[i];
                    DynamicObject saveSubLimit = saveSubLimitCols.addNew();
                    // This truncation is applied to the raw JSON text, not to the joined ids.
                    saveSubLimit.set("subvaluelimit", StringUtils.isNotEmpty(row[1]) && row[1].length() > 10
                            ? row[1].substring(0, 10) : row[1]);
                    saveSubLimit.set("subvaluelimit_tag", row[1]);
                    // The suffix after the last "_" in each key gives the slot in the id list. For
                    // example, {"x_1":"22","y_0":"11"} becomes "11,22".
                    Map<String, Object> idMapType = JSON.parseObject(row[1],
                            new TypeReference<Map<String, Object>>() {}, new Feature[0]);
                    final String[] ids = new String[idMapType.size()];
                    // each key ends with "_<position>"; the ids are joined in that order
                    for (Map.Entry<String, Object> entry : idMapType.entrySet()) {
                        // A suffix at or above the key count throws
                        // ArrayIndexOutOfBoundsException. A non-numeric suffix throws
                        // NumberFormatException.
                        int index = Integer.parseInt(
                                entry.getKey().substring(entry.getKey().lastIndexOf("_") + 1));
                        ids[index] = String.valueOf(entry.getValue());
                    }
                    // A position that no key fills stays null and is joined as the text "null".
                    String idsStr = String.join(",", ids);
                    saveSubLimit.set("subdataidlimit", idsStr);
                }
                shareRule.set("savesublimit", saveSubLimitCols);
            }
            DynamicObjectCollection flagEntryDyCol = shareRule.getDynamicObjectCollection("flagentryentity");
            if (this.flagEntryEntity != null) {
                for (int i = 0; i < this.flagEntryEntity.length; i++) {
                    DynamicObject rowData = flagEntryDyCol.addNew();
                    String targetDimNumber = this.flagEntryEntity[i][0];
                    String type = this.flagEntryEntity[i][1];
                    String valueText = this.flagEntryEntity[i][2];
                    String value = this.flagEntryEntity[i][3];
                    String sourceDimNumber = this.flagEntryEntity[i][4];
                    // Every flag row needs a target dimension, whatever its type.
                    if (StringUtils.isEmpty(targetDimNumber)) {
                        throw new ValidateException(
                                String.format(
                                        ResManager.loadKDString(
                                                "执行顺序为%1$s的步骤%2$s：分摊标识设置第%3$s行记录分摊标识维度为空。", "PABusinessRuleExportAndImportListPlugin_55", "fi-pa-formplugin", new Object[0]),
                                        this.stepIndex, this.name, (i + 1)));
                    }
                    DynamicObject targetDimDy = dimensionMap.get(targetDimNumber);
                    if (targetDimDy == null) {
                        throw new ValidateException(String.format(ResManager.loadKDString(
                                "执行顺序为%1$s的步骤%2$s：分摊标识设置第%3$s行找不到编号为%4$s的维度，请检查记录分摊标识维度。", "PABusinessRuleExportAndImportListPlugin_56", "fi-pa-formplugin", new Object[0]),
                                this.stepIndex, this.name, i + 1, targetDimNumber));
                    }
                    setBaseDataId(rowData, "f_targetdim", targetDimDy.getPkValue());
                    if (StringUtils.isEmpty(type)) {
                        throw new ValidateException(
                                String.format(ResManager.loadKDString(
                                        "执行顺序为%1$s的步骤%2$s：分摊标识设置第%3$s行分摊标识值来源为空。", "PABusinessRuleExportAndImportListPlugin_57", "fi-pa-formplugin", new Object[0]),
                                        this.stepIndex, this.name, (i + 1)));
                    }
                    rowData.set("f_flagtype", type);
                    // Only the VALUE and SENDER types require extra fields. For any other
                    // non-empty type, only the target dimension and type are stored, and the
                    // remaining columns are ignored.
                    if (AllocationFlagEnum.VALUE.getCode().equals(type)) {
                        if (StringUtils.isEmpty(valueText) || StringUtils.isEmpty(value)) {
                            throw new ValidateException(String.format(
                                    ResManager.loadKDString(
                                            "执行顺序为%1$s的步骤%2$s：分摊标识设置第%3$s行常量为空。", "PABusinessRuleExportAndImportListPlugin_58", "fi-pa-formplugin", new Object[0]),
                                    this.stepIndex, this.name, (i + 1)));
                        }
                        rowData.set("f_valuetext", valueText);
                        rowData.set("f_value", value);
                    }
                    // The sender dimension is resolved through the same model dimension map as the
                    // target dimension.
                    if (AllocationFlagEnum.SENDER.getCode().equals(type)) {
                        if (StringUtils.isEmpty(sourceDimNumber)) {
                            throw new ValidateException(String.format(
                                    ResManager.loadKDString(
                                            "执行顺序为%1$s的步骤%2$s：分摊标识设置第%3$s行发送方维度为空。", "PABusinessRuleExportAndImportListPlugin_59", "fi-pa-formplugin", new Object[0]),
                                    this.stepIndex, this.name, (i + 1)));
                        }
                        DynamicObject sourceDimDy = dimensionMap.get(sourceDimNumber);
                        if (sourceDimDy == null) {
                            throw new ValidateException(String.format(ResManager.loadKDString(
                                    "执行顺序为%1$s的步骤%2$s：分摊标识设置第%3$s行找不到编号为%4$s的维度，请检查发送方维度维度。", "PABusinessRuleExportAndImportListPlugin_60", "fi-pa-formplugin", new Object[0]),
                                    this.stepIndex, this.name, i + 1, sourceDimNumber));
                        }
                        setBaseDataId(rowData, "f_sourcedim", sourceDimDy.getPkValue());
                    }
                }
                shareRule.set("flagentryentity", flagEntryDyCol);
            }
            return shareRule;
        }
    }
}
