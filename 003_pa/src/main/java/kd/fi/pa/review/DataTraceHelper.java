/*
 * Builds the read-only descriptions shown when processed data is traced back to the rules and
 * bills that produced it. Each rule-info method starts from a rule execution log, takes its
 * rule_pk step id and rule_type, and resolves the owning business rule through
 * getBusinessRuleIdAndName. The derivation and share methods then load the step configuration and
 * copy the parts that matter for its mode into a DTO. The adjustment and amortization lookups go
 * from a sub execution log to a bill, returning an empty DTO at the first missing link, while the
 * remaining methods turn a stored model value into a display string using dimension type, account
 * source or combo metadata.
 */
package kd.fi.pa.review;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.common.enums.DerivationTypeEnum;
import kd.fi.pa.common.enums.ShareTypeEnum;
import kd.fi.pa.enums.DataReviewRuleTypeEnum;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.helper.PADimensionHelper;
import kd.fi.pa.model.anamodel.Dimension;
import kd.fi.pa.review.dto.AdjustBillReviewDTO;
import kd.fi.pa.review.dto.AmortizeBillReviewDTO;
import kd.fi.pa.review.dto.PADerivationRuleInfoDTO;
import kd.fi.pa.review.dto.PAGenerateRuleInfoDTO;
import kd.fi.pa.review.dto.PAShareRuleInfoDTO;

/**
 * Stateless static helper whose only field is the logger; every method reads data through service
 * helpers and builds a new DTO or string per call.
 */
public final class DataTraceHelper {

    /**
     * Used only by parseEntityComboPropName, which logs and swallows lookup failures.
     */
    private static final Log logger = LogFactory.getLog(DataTraceHelper.class);

    /**
     * Reads rule_pk twice from the execution log: once to find the owning business rule and once
     * as the primary key of the pa_derivationrule step. Which dimension lists and extra objects
     * end up in the DTO depends on the step's derivation mode.
     */
    public static PADerivationRuleInfoDTO getDerivationRuleInfoByExeLogId(Long ruleExecLogId){
        PADerivationRuleInfoDTO paDerivationRuleInfoDTO = new PADerivationRuleInfoDTO();
        DynamicObject ruleExecLog = BusinessDataServiceHelper.loadSingleFromCache(ruleExecLogId,
                "pa_ruleexeclog");
        // step1: 根据规则执行日志查到规则步骤ID,查到业务规则的ID
        Tuple<Long, String> businessRuleIdAndName = getBusinessRuleIdAndName(ruleExecLog.getLong("rule_pk"),
                ruleExecLog.getString("rule_type"));
        paDerivationRuleInfoDTO.setBusinessRuleId(businessRuleIdAndName.item1);
        paDerivationRuleInfoDTO.setBusinessRuleName(businessRuleIdAndName.item2);

        // step2:根据规则步骤ID查到规则步骤配置信息
        DynamicObject derivationStep = BusinessDataServiceHelper.loadSingleFromCache(ruleExecLog.getLong("rule_pk"),
                "pa_derivationrule");
        // step3:获取当前步骤方式类型
        DerivationTypeEnum derivationModeEnum = DerivationTypeEnum.getDerivationTypeEnum(derivationStep.getString("derivationmode"));
        // Stored before the switch so the DTO reports the mode even when the default branch adds
        // nothing.
        paDerivationRuleInfoDTO.setDerivationModeEnum(derivationModeEnum);
        // step4: 按派生方式获取源维度和目标维度，映射表场景下额外获取映射的基础资料
        switch (derivationModeEnum) {
            // The step's mappingmaptype string is used as the primary key of the bos_entityobject
            // record that becomes the source base data; dimensions come from separate source and
            // target entry entities.
            case DERIVATION_MAPPING_TABLE:
                DynamicObject baseDataObject = BusinessDataServiceHelper.loadSingleFromCache(derivationStep.getString("mappingmaptype"),
                        "bos_entityobject");
                paDerivationRuleInfoDTO.setSourceBaseData(baseDataObject);
                List<DynamicObject> mtSourceDimensions = getDimensionListOfDerivationStep(derivationStep, "mt_source_entryentity", "mt_source");
                paDerivationRuleInfoDTO.setSourceDimensionList(mtSourceDimensions);
                List<DynamicObject> mtTargetDimensions = getDimensionListOfDerivationStep(derivationStep, "mt_target_entryentity", "mt_target");
                paDerivationRuleInfoDTO.setTargetDimensionList(mtTargetDimensions);
                break;
            // The mapping relationship reference is copied as loaded, and the dimension lists come
            // from two separate entry entities.
            case DERIVATION_MAPPING_RELATIONSHIP:
                paDerivationRuleInfoDTO.setMappingRelationship(derivationStep.getDynamicObject("mappingrelationship"));
                List<DynamicObject> sourceFieldDimensions = getDimensionListOfDerivationStep(derivationStep, "source_entryentity", "sourcefield");
                paDerivationRuleInfoDTO.setSourceDimensionList(sourceFieldDimensions);
                List<DynamicObject> targetFieldDimensions = getDimensionListOfDerivationStep(derivationStep, "target_entryentity", "targetfield");
                paDerivationRuleInfoDTO.setTargetDimensionList(targetFieldDimensions);
                break;
            // Both lists are read from the same custom_entryentity rows, one using the sourcedim
            // column and the other the targetdim column.
            case DERIVATION_CUSTOM:
                List<DynamicObject> cusSourceFieldDimensions = getDimensionListOfDerivationStep(derivationStep, "custom_entryentity", "sourcedim");
                paDerivationRuleInfoDTO.setSourceDimensionList(cusSourceFieldDimensions);
                List<DynamicObject> cusTargetFieldDimensions = getDimensionListOfDerivationStep(derivationStep, "custom_entryentity", "targetdim");
                paDerivationRuleInfoDTO.setTargetDimensionList(cusTargetFieldDimensions);
                break;
            // Any other mode leaves the source, target and mapping fields of the DTO unset.
            default:
                break;
        }
        return paDerivationRuleInfoDTO;
    }

    /**
     * Takes the id of the dimension reference in each row of the given entry entity, loads all of
     * them in one batch through PADimensionHelper, and returns the loaded dimensions in row order.
     * Ids missing from the loaded map are dropped, and duplicates are kept: rows referencing 5,
     * nothing, 5 give ids [5, 0, 5], and if only 5 is loaded the result is [dim5, dim5].
     */
    private static List<DynamicObject> getDimensionListOfDerivationStep(DynamicObject derivationStep,
                                                                        String entryEntityNumber,
                                                                        String dimFieldNumber) {
        // 维度是 F7 字段
        Object[] cusTargetDimensionIds = derivationStep.getDynamicObjectCollection(entryEntityNumber)
                .stream()
                .map(entry -> {
                    DynamicObject targetDim = entry.getDynamicObject(dimFieldNumber);
                    if (targetDim == null) {
                        // A 0L placeholder keeps one array slot per row; it is removed later only
                        // when the loaded map has no entry for it.
                        return 0L;
                    }
                    return targetDim.getLong("id");
                }).toArray();
        Map<Object, DynamicObject> cusTargetFieldDimensionsMap
                = PADimensionHelper.loadDimensionFromCache(cusTargetDimensionIds);
        // Iterating the id array rather than the map keeps the row order of the configuration
        // instead of the map's order.
        return Stream.of(cusTargetDimensionIds).filter(cusTargetFieldDimensionsMap::containsKey)
                .map(cusTargetFieldDimensionsMap::get).collect(Collectors.toList());
    }

    /**
     * Same lookup chain as the derivation method, but the step is a pa_sharerulenew record. The
     * receive rule selects which single reference (share factor, measure or analysis index) is
     * copied, while the send and receive condition rows are copied for every type.
     */
    public static PAShareRuleInfoDTO getShareRuleInfoByExeLogId(Long ruleExecLogId){
        PAShareRuleInfoDTO paShareRuleInfoDTO = new PAShareRuleInfoDTO();

        DynamicObject ruleExecLog = BusinessDataServiceHelper.loadSingleFromCache(ruleExecLogId,
                "pa_ruleexeclog");
        // step1: 根据规则执行日志查到规则步骤ID,查到业务规则的ID
        Tuple<Long, String> businessRuleIdAndName = getBusinessRuleIdAndName(ruleExecLog.getLong("rule_pk"),
                ruleExecLog.getString("rule_type"));
        paShareRuleInfoDTO.setBusinessRuleId(businessRuleIdAndName.item1);
        paShareRuleInfoDTO.setBusinessRuleName(businessRuleIdAndName.item2);

        // step2: 查到规则步骤配置信息，包括传出条件单据体和传入条件单据体
        DynamicObject shareStep = BusinessDataServiceHelper.loadSingleFromCache(ruleExecLog.getLong("rule_pk"),
                "pa_sharerulenew");
        // step3: 获取当前步骤受益分配类型
        ShareTypeEnum shareTypeEnum = ShareTypeEnum.getShareTypeEnum(shareStep.getString("receiverule"));
        // 接收规则(分配类型)，系数：分摊系数； 科目：度量； 指标：分析指标
        paShareRuleInfoDTO.setShareTypeEnum(shareTypeEnum);
        // Only the reference matching the share type is set; the other two stay unset, and an
        // unmatched type sets none.
        switch (shareTypeEnum) {
            case SHARE_FACTOR:
                paShareRuleInfoDTO.setShareFactor(shareStep.getDynamicObject("sharefactor"));
                break;
            case SHARE_SUBJECT:
                paShareRuleInfoDTO.setMeasure(shareStep.getDynamicObject("measure"));
                break;
            case SHARE_INDEX:
                paShareRuleInfoDTO.setFasIndex(shareStep.getDynamicObject("fasindex"));
                break;
            default:
                break;
        }
        // 条件: 维度， 操作号， 值
        List<ThreeTuple<DynamicObject,String,String>> sendDimensionConditions = shareStep.getDynamicObjectCollection("sendentryentity")
                .stream()
                .map(entry -> new ThreeTuple<>(entry.getDynamicObject("senddimension"),
                        entry.getString("combofield"), entry.getString("dimensionvalue")))
                .collect(Collectors.toList());
        // Each send row becomes a (dimension, operator code from the combo, value text) triple in
        // row order; a row without a dimension still yields a triple whose first item is null.
        paShareRuleInfoDTO.setSendDimensionInfos(sendDimensionConditions);

        // Receive conditions are built the same way from their own entry entity and field names.
        List<ThreeTuple<DynamicObject,String,String>> receiveDimensionConditions
                = shareStep.getDynamicObjectCollection("receiveentryentity").stream()
                .map(entry -> new ThreeTuple<>(entry.getDynamicObject("receivedimension"),
                        entry.getString("comboreceive"), entry.getString("receivedimvalue")))
                .collect(Collectors.toList());
        paShareRuleInfoDTO.setReceiveDimensionInfos(receiveDimensionConditions);
        return paShareRuleInfoDTO;
    }

    /**
     * Generation steps carry no step configuration here; only the owning business rule's id and
     * name are filled in.
     */
    public static PAGenerateRuleInfoDTO getGenerateRUleInfoByExeLogId(Long ruleExecLogId) {
        DynamicObject ruleExecLog = BusinessDataServiceHelper.loadSingleFromCache(ruleExecLogId,
                "pa_ruleexeclog");
        PAGenerateRuleInfoDTO ruleInfoDTO = new PAGenerateRuleInfoDTO();
        Tuple<Long, String> businessRuleIdAndName = getBusinessRuleIdAndName(
                ruleExecLog.getLong("rule_pk"), ruleExecLog.getString("rule_type"));
        ruleInfoDTO.setBusinessRuleId(businessRuleIdAndName.item1);
        ruleInfoDTO.setBusinessRuleName(businessRuleIdAndName.item2);
        return ruleInfoDTO;
    }

    /**
     * The rule type code picks which step-entry column of pa_businessrule is matched against the
     * step id, so a derivation step is searched under cardderivationmodel and so on. A code
     * mapping to any other enum constant raises KDBizException.
     */
    private static Tuple<Long,String> getBusinessRuleIdAndName(Long businessRuleStepPkId, String ruleStepType){
        DataReviewRuleTypeEnum dataReviewRuleTypeEnum = DataReviewRuleTypeEnum.getEnumByCode(ruleStepType);
        QFilter qfilter;
        switch (dataReviewRuleTypeEnum) {
            case DERIVATION:
                qfilter = new QFilter("stepentry.cardderivationmodel.id","=",businessRuleStepPkId);
                break;
            case SHARE:
                qfilter = new QFilter("stepentry.cardsharemodel.id","=",businessRuleStepPkId);
                break;
            case GENERATE:
                qfilter = new QFilter("stepentry.cardgeneratemodel.id","=",businessRuleStepPkId);
                break;
            default:
                throw new KDBizException("error DataReviewRuleTypeEnum");
        }
        // The loaded record is read without a null check, so some business rule must reference the
        // step for this call to succeed.
        DynamicObject businessRule = BusinessDataServiceHelper.loadSingleFromCache("pa_businessrule", qfilter.toArray());
        return new Tuple<>(businessRule.getLong("id"),businessRule.getString("name"));
    }

    /**
     * Follows sub execution log, then its ad_pk, then the pa_dataadjust bill. A null or zero id, a
     * missing log or a zero ad_pk each return the empty DTO instead of failing.
     */
    public static AdjustBillReviewDTO getAdjustBillInfoBySubExecLogId(Long subExecLogId) {
        AdjustBillReviewDTO adjustDTO = new AdjustBillReviewDTO();
        if (subExecLogId == null || subExecLogId == 0L) {
            return adjustDTO;
        }
        // Only id and ad_pk are queried, since the log is needed just for the bill link.
        DynamicObject adjustExecLog = QueryServiceHelper.queryOne("pa_adexeclog", "id,ad_pk", new QFilter("id", "=", subExecLogId).toArray());
        if (adjustExecLog == null) {
            return adjustDTO;
        }
        long adjustBillId = adjustExecLog.getLong("ad_pk");
        if (adjustBillId == 0) {
            return adjustDTO;
        }
        // The bill is loaded uncached with loadSingle; bill id, number and reason are set once it
        // is found.
        DynamicObject adjustBill = BusinessDataServiceHelper.loadSingle(adjustBillId, "pa_dataadjust");
        adjustDTO.setBillId(adjustBillId);
        adjustDTO.setBillNo(adjustBill.getString("billno"));
        adjustDTO.setAdjustReason(adjustBill.getString("adjustdesc"));
        // The adjustment type is optional; without it the type description stays unset.
        DynamicObject adjustType = adjustBill.getDynamicObject("dataadjusttype");
        if (adjustType != null) {
            adjustDTO.setAdjustTypeDesc(adjustType.getString("name"));
        }
        return adjustDTO;
    }

    /**
     * Same chain as the adjustment lookup, but via pa_amortizeexeclog.bizid to a pa_amortizeperiod
     * bill, with the same empty-DTO returns for a null or zero id, a missing log or a zero link.
     */
    public static AmortizeBillReviewDTO getAmortizeBillInfoBySubExecLogId(Long subExecLogId) {
        AmortizeBillReviewDTO amortizeDTO = new AmortizeBillReviewDTO();
        if (subExecLogId == null || subExecLogId == 0L) {
            return amortizeDTO;
        }
        DynamicObject amortizeExecLog = QueryServiceHelper.queryOne("pa_amortizeexeclog", "id,bizid", new QFilter("id", "=", subExecLogId).toArray());
        if (amortizeExecLog == null) {
            return amortizeDTO;
        }
        long amortizeBillId = amortizeExecLog.getLong("bizid");
        if (amortizeBillId == 0) {
            return amortizeDTO;
        }
        DynamicObject amortizeBill = BusinessDataServiceHelper.loadSingle(amortizeBillId, "pa_amortizeperiod");
        amortizeDTO.setBillId(amortizeBillId);
        amortizeDTO.setBillNo(amortizeBill.getString("billno"));

        String amortizeType = amortizeBill.getString("amortizedtype");
        amortizeDTO.setAmortizeType(amortizeType);
        // Both the raw combo code and its display name are stored; the name lookup gives an empty
        // string for an empty code or a failed metadata read.
        amortizeDTO.setAmortizeTypeDesc(parseEntityComboPropName(amortizeType, "pa_amortizeperiod", "amortizedtype"));
        // The amortizedperiod reference is shown as the start period; when it is absent the
        // description stays unset while the period count is still copied.
        DynamicObject startPeriod = amortizeBill.getDynamicObject("amortizedperiod");
        if (startPeriod != null) {
            amortizeDTO.setStartPeriodDesc(startPeriod.getString("name"));
        }
        amortizeDTO.setAmortizePeriodCount(amortizeBill.getInt("amortizedperiodcount"));
        return amortizeDTO;
    }

    /**
     * Chooses the display form by the dimension's type, reading modelData under the dimension's
     * number. Base data from bd_accountview shows fullname and other base or assistant data show
     * name, with an empty string for a null reference. Dates are shown as yyyy-MM-dd HH:mm:ss,
     * enum values are mapped to the title of the first matching enum entry, and every other type
     * returns the raw string.
     */
    public static String translateDataValueToDimensionValue(DynamicObject dimension,
                                                              DynamicObject modelData) {
        String dimensionNumber = dimension.getString("number");
        DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(dimension.getString(
                "dimensiontype"));
        switch (dimensionTypeEnum) {
            case DATABASE:
                // DATABASE dimensions must have a dimension source, since its number is read
                // without a null check.
                String baseDataSourceNumber = dimension.getDynamicObject("dimensionsource")
                        .getString("number");
                DynamicObject baseData = modelData.getDynamicObject(dimensionNumber);
                if ("bd_accountview".equals(baseDataSourceNumber)) {
                    return baseData == null ? "" : baseData.getString("fullname");
                } else {
                    return baseData == null ? "" : baseData.getString("name");
                }
            case ASSISTANTDATA:
                DynamicObject assistantData = modelData.getDynamicObject(dimensionNumber);
                return assistantData == null ? "" : assistantData.getString("name");
            case DATE:
                // SimpleDateFormat holds mutable parse state, so a fresh instance is built per
                // call rather than shared.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = modelData.getDate(dimensionNumber);
                return date == null ? "" : simpleDateFormat.format(modelData.getDate(dimensionNumber));
            case DENUMS:
                String enumValue = modelData.getString(dimensionNumber);
                DynamicObjectCollection entryEntityEnums = dimension.getDynamicObjectCollection("entryentityenums");
                // An enum value with no matching entry, including a null stored value, yields an
                // empty string.
                return entryEntityEnums.stream()
                        .filter(entry -> entry.getString("value").equals(enumValue))
                        .map(entry -> entry.getString("title"))
                        .findFirst()
                        .orElse("");
            default:
                // Types without special handling fall back to the stored value as a string, which
                // may be null.
                return modelData.getString(dimensionNumber);
        }
    }
    /**
     * Applies the same account rule as the DATABASE branch above, but from the Dimension model's
     * number and source entity. Null inputs or an empty account reference give an empty string.
     */
    public static String parseAccountName(DynamicObject modelData, Dimension accountDim) {
        if (modelData == null || accountDim == null) {
            return "";
        }
        DynamicObject accountData = modelData.getDynamicObject(accountDim.getNumber());
        if (accountData == null) {
            return "";
        }
        String srcEntityNum = accountDim.getSrcEntityNum();
        if ("bd_accountview".equals(srcEntityNum)) {
            return accountData.getString("fullname");
        }
        return accountData.getString("name");
    }

    /**
     * Looks up the combo property on the entity's cached metadata and returns the name of the item
     * whose value equals comboValue, in the current locale. An empty comboValue returns an empty
     * string at once, and any exception is logged and also gives an empty string.
     */
    public static String parseEntityComboPropName(String comboValue, String entityNum, String comboKey) {
        if (StringUtils.isEmpty(comboValue)) {
            return "";
        }
        try {
            // The cast throws if the property is not a combo property; the catch below turns that
            // into an empty result.
            ComboProp comboProp = (ComboProp) EntityMetadataCache.getDataEntityType(entityNum).getProperty(comboKey);
            LocaleString comboPropName = comboProp.getComboItems().stream()
                    .filter(item -> comboValue.equals(item.getValue()))
                    .map(ValueMapItem::getName)
                    .findFirst()
                    .orElseGet(LocaleString::new);
            return comboPropName.getLocaleValue();
        } catch (Exception e) {
            logger.error("parse entity combo prop name failed",e);
        }
        return "";
    }

}
