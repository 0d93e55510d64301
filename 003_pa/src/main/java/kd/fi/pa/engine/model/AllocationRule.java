/*
 * Holds one allocation rule as the engine uses it: createModel reads the rule record and its
 * analysis model from the cache and copies each field onto a new instance through the setters. Two
 * values are derived rather than copied: a zero send rate becomes 100, and multi-org share falls
 * back to a computed value when the stored string maps to no enum. The related group dimension
 * numbers are computed last, because they depend on the share type, the related group dimension
 * rows and the resolved multi-org share.
 */
package kd.fi.pa.engine.model;

import java.math.BigDecimal;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.common.enums.NegativeShareFactorTypeEnum;
import kd.fi.pa.common.enums.SendRateTypeEnum;
import kd.fi.pa.common.enums.ShareTypeEnum;
import kd.fi.pa.common.enums.ZeroShareFactorTypeEnum;
import kd.fi.pa.enums.MultiOrgShareEnum;
import kd.fi.pa.helper.PAAnalysisModelHelper;
import kd.fi.pa.helper.PARuleHelper;
import kd.fi.pa.model.anamodel.AnalysisModelDimension;
import kd.fi.pa.rule.PAAllocateRuleHelper;

public class AllocationRule extends AbstractRule {

    private static final long serialVersionUID = 4988887102471839926L;
    /**
     * 主键
     */
    private Long id;
    /**
     * 编码
     */
    private String number;
    /**
     * 名称
     */
    private String name;
    /**
     * 分析模型
     */
    private DynamicObject analysisModel;
    /**
     * 指标
     */
    private DynamicObjectCollection measureEntry;
    /**
     * 发送方分录
     */
    private DynamicObjectCollection senderEntry;

    /**
     * 发送百分比类型
     */
    private SendRateTypeEnum sendRateType;

    /**
     * Fas系统指标
     */
    private DynamicObject fasindex;

    /**
     * 发送百分比
     */
    private BigDecimal sendRate;
    /**
     * 分摊类型
     */
    private String shareType;
    /**
     * 尾差类型
     */
    private String tailDifferenceType;
    /**
     * 会计科目
     */

    private String accountFilter;

    /**
     * Kept as the raw limittype string, with no check on its value here.
     */
    private String limitType;

    private DynamicObject measure;

    private DynamicObject shareFactor;

    /**
     * Taken from multiorgshare when that maps to an enum; otherwise computed from the rule id and
     * the model's org dimension number.
     */
    private MultiOrgShareEnum multiOrgShare;

    /**
     * Derived, not loaded: the parsed related group dimension numbers, plus the org dimension
     * number for subject or index share types when multi-org share is NO, in insertion order.
     */
    private Set<String> relatedGroupDimNums;

    private boolean addShareFlag;

    /**
     * Raw rows from relatedgroupdim; relatedGroupDimNums is computed from them once in
     * createModel, and setRelatedGroupDim does not recompute it.
     */
    private DynamicObjectCollection relatedGroupDim;

    private DynamicObjectCollection receiverEntry;

    /**
     * Loaded from savesubflexdata.
     */
    private DynamicObjectCollection receiverDetailEntry;

    /**
     * Loaded from savesublimit.
     */
    private DynamicObjectCollection receiverLimitEntry;

    private DynamicObjectCollection flagEntry;
    /**
     * 分摊指标
     */
    private DynamicObject shareIndex;
    /**
     * 分摊因子负数处理规则
     */
    private NegativeShareFactorTypeEnum negativeShareFactorType;
    /**
     * 分摊因子零值处理规则
     */
    private ZeroShareFactorTypeEnum zeroShareFactorType;

    /**
     * Builds and returns a fresh instance and never touches the object it is called on, so any
     * instance, even an empty one, can serve to load a rule.
     */
    @Override
    public AllocationRule createModel(Long id) {
        AllocationRule rule = new AllocationRule();
        DynamicObject allocationRuleDy = BusinessDataServiceHelper.loadSingleFromCache(id, "pa_sharerulenew");
        // The model is loaded through the rule's own analysismodel_id, so the dimensions read
        // below belong to the rule's model.
        long analysisModelId = allocationRuleDy.getLong("analysismodel_id");
        DynamicObject analysisModelDy = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId,
                "pa_analysismodel");
        // Only used when multiorgshare maps to no enum, to find the org dimension number.
        AnalysisModelDimension analysisModelDimension = new AnalysisModelDimension(analysisModelDy);
        rule.setId(id);
        String number = allocationRuleDy.getString("number");
        rule.setNumber(number);
        String name = allocationRuleDy.getString("name");
        rule.setName(name);
        rule.setAnalysisModel(analysisModelDy);
        DynamicObjectCollection measureEntry = allocationRuleDy.getDynamicObjectCollection("mulbasedatafield");
        rule.setMeasureEntry(measureEntry);
        DynamicObjectCollection senderEntry = allocationRuleDy.getDynamicObjectCollection("sendentryentity");
        rule.setSenderEntry(senderEntry);
        BigDecimal sendRate = allocationRuleDy.getBigDecimal("sendrate");
        // A stored 0 is replaced by 100, while any other value, for example 60, is kept, so a rule
        // built here never has a zero send rate.
        if (sendRate.compareTo(BigDecimal.ZERO) == 0) {
            sendRate = new BigDecimal("100");
        }
        rule.setSendRate(sendRate);
        // The field names cross: the record's fasindexsendrate goes to fasindex, and the record's
        // fasindex goes to shareIndex.
        DynamicObject fasindex = allocationRuleDy.getDynamicObject("fasindexsendrate");
        rule.setFasindex(fasindex);
        rule.setSendRateType(SendRateTypeEnum.getSendRateTypeEnum(allocationRuleDy.getString("sendratetype")));
        // The share type comes from receiverule and is compared in processRelatedGroupDims against
        // the subject and index share types.
        rule.setShareType(allocationRuleDy.getString("receiverule"));
        rule.setTailDifferenceType(allocationRuleDy.getString("taildifferencetype"));
        rule.setLimitType(allocationRuleDy.getString("limittype"));
        rule.setAccountFilter(allocationRuleDy.getString("accountfilter_tag"));
        rule.setMeasure(allocationRuleDy.getDynamicObject("measure"));
        rule.setShareFactor(allocationRuleDy.getDynamicObject("sharefactor"));
        rule.setShareIndex(allocationRuleDy.getDynamicObject("fasindex"));
        rule.setRelatedGroupDim(allocationRuleDy.getDynamicObjectCollection("relatedgroupdim"));
        rule.setAddShareFlag(allocationRuleDy.getBoolean("addshareflag"));
        rule.setReceiverEntry(allocationRuleDy.getDynamicObjectCollection("receiveentryentity"));
        rule.setReceiverDetailEntry(allocationRuleDy.getDynamicObjectCollection("savesubflexdata"));
        rule.setReceiverLimitEntry(allocationRuleDy.getDynamicObjectCollection("savesublimit"));
        rule.setFlagEntry(allocationRuleDy.getDynamicObjectCollection("flagentryentity"));
        rule.setNegativeShareFactorType(NegativeShareFactorTypeEnum.getNegativeShareFactorTypeEnum(allocationRuleDy.getString("negativesharefactortype")));
        rule.setZeroShareFactorType(ZeroShareFactorTypeEnum.getZeroShareFactorTypeEnum(allocationRuleDy.getString("zerosharefactortype")));

        MultiOrgShareEnum multiOrgShareEnum = MultiOrgShareEnum.getEnum(allocationRuleDy.getString("multiorgshare"));
        // When multiorgshare maps to no enum, the share mode is computed from the rule id and the
        // org dimension number.
        if (multiOrgShareEnum == null) {
            String orgDimNum = analysisModelDimension.getOrgDim().getNumber();
            rule.setMultiOrgShare(PARuleHelper.computeAllocationMultiOrgShare(id, orgDimNum));
        } else {
            rule.setMultiOrgShare(multiOrgShareEnum);
        }

        // This must run after setShareType, setRelatedGroupDim and setMultiOrgShare, because it
        // reads those values back through the getters.
        Set<String> groupDimSet = processRelatedGroupDims(rule.getShareType(), rule.getRelatedGroupDim(),
                rule.getMultiOrgShare(), analysisModelDy);
        rule.setRelatedGroupDimNums(groupDimSet);
        return rule;
    }

    /**
     * Starts from the parsed numbers in a LinkedHashSet, so duplicates collapse and order is kept.
     * The org dimension is appended only for subject or index share types when multi-org share is
     * NO. Example: parsed {dept, product} with a subject share type and NO gives {dept, product,
     * org}; if org was already parsed, it keeps its first position.
     */
    private Set<String> processRelatedGroupDims(String shareType, DynamicObjectCollection relatedGroupDim,
                                                MultiOrgShareEnum multiOrgShare, DynamicObject analysisModel) {
        Set<String> groupDimNums = new LinkedHashSet<>(PAAllocateRuleHelper.parseRelatedGroupDimNums(relatedGroupDim));

        // 当分摊类型为科目或指标且不启用多组织分摊时，把组织维度加入关联维度
        if ((ShareTypeEnum.SHARE_SUBJECT.getType().equals(shareType)
                || ShareTypeEnum.SHARE_INDEX.getType().equals(shareType))
                && MultiOrgShareEnum.NO == multiOrgShare) {
            String orgDimNum = PAAnalysisModelHelper.getOrgDimNum(analysisModel);
            // An empty org dimension number stops the load with an error instead of adding an
            // empty entry to the set.
            if (StringUtils.isEmpty(orgDimNum)) {
                throw new KDBizException("orgDim is null");
            }
            groupDimNums.add(orgDimNum);
        }
        return groupDimNums;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DynamicObject getAnalysisModel() {
        return analysisModel;
    }

    public void setAnalysisModel(DynamicObject analysisModel) {
        this.analysisModel = analysisModel;
    }

    public DynamicObjectCollection getSenderEntry() {
        return senderEntry;
    }

    public DynamicObjectCollection getMeasureEntry() {
        return measureEntry;
    }

    public void setMeasureEntry(DynamicObjectCollection measureEntry) {
        this.measureEntry = measureEntry;
    }

    public void setSenderEntry(DynamicObjectCollection senderEntry) {
        this.senderEntry = senderEntry;
    }

    /**
     * The zero-to-100 replacement happens only in createModel; setSendRate stores any value as
     * given.
     */
    public BigDecimal getSendRate() {
        return sendRate;
    }

    public void setSendRate(BigDecimal sendRate) {
        this.sendRate = sendRate;
    }

    public String getShareType() {
        return shareType;
    }

    public void setShareType(String shareType) {
        this.shareType = shareType;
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

    public String getLimitType() {
        return limitType;
    }

    public void setLimitType(String limitType) {
        this.limitType = limitType;
    }

    public DynamicObject getMeasure() {
        return measure;
    }

    public void setMeasure(DynamicObject measure) {
        this.measure = measure;
    }

    public DynamicObject getShareFactor() {
        return shareFactor;
    }

    public void setShareFactor(DynamicObject shareFactor) {
        this.shareFactor = shareFactor;
    }

    public DynamicObjectCollection getRelatedGroupDim() {
        return relatedGroupDim;
    }

    public void setRelatedGroupDim(DynamicObjectCollection relatedGroupDim) {
        this.relatedGroupDim = relatedGroupDim;
    }

    public MultiOrgShareEnum getMultiOrgShare() {
        return multiOrgShare;
    }

    public void setMultiOrgShare(MultiOrgShareEnum multiOrgShare) {
        this.multiOrgShare = multiOrgShare;
    }

    /**
     * Returns the stored set itself, so changes made by a caller change this rule.
     */
    public Set<String> getRelatedGroupDimNums() {
        return relatedGroupDimNums;
    }

    public void setRelatedGroupDimNums(Set<String> relatedGroupDimNums) {
        this.relatedGroupDimNums = relatedGroupDimNums;
    }

    public boolean isAddShareFlag() {
        return addShareFlag;
    }

    public void setAddShareFlag(boolean addShareFlag) {
        this.addShareFlag = addShareFlag;
    }

    public DynamicObjectCollection getReceiverEntry() {
        return receiverEntry;
    }

    public void setReceiverEntry(DynamicObjectCollection receiverEntry) {
        this.receiverEntry = receiverEntry;
    }

    public DynamicObjectCollection getReceiverDetailEntry() {
        return receiverDetailEntry;
    }

    public void setReceiverDetailEntry(DynamicObjectCollection receiverDetailEntry) {
        this.receiverDetailEntry = receiverDetailEntry;
    }

    public DynamicObjectCollection getReceiverLimitEntry() {
        return receiverLimitEntry;
    }

    public void setReceiverLimitEntry(DynamicObjectCollection receiverLimitEntry) {
        this.receiverLimitEntry = receiverLimitEntry;
    }

    public DynamicObjectCollection getFlagEntry() {
        return flagEntry;
    }

    public void setFlagEntry(DynamicObjectCollection flagEntry) {
        this.flagEntry = flagEntry;
    }

    /**
     * Parsed from sendratetype by SendRateTypeEnum in createModel; how the rate or the fasindex
     * indicator is used depends on this type elsewhere.
     */
    public SendRateTypeEnum getSendRateType() {
        return sendRateType;
    }

    public void setSendRateType(SendRateTypeEnum sendRateType) {
        this.sendRateType = sendRateType;
    }

    public DynamicObject getFasindex() {
        return fasindex;
    }

    public void setFasindex(DynamicObject fasindex) {
        this.fasindex = fasindex;
    }

    /**
     * Filled from the record's fasindex field, not from fasindexsendrate, which goes to
     * getFasindex.
     */
    public DynamicObject getShareIndex() {
        return shareIndex;
    }

    public void setShareIndex(DynamicObject shareIndex) {
        this.shareIndex = shareIndex;
    }

    public NegativeShareFactorTypeEnum getNegativeShareFactorType() {
        return negativeShareFactorType;
    }

    public void setNegativeShareFactorType(NegativeShareFactorTypeEnum negativeShareFactorType) {
        this.negativeShareFactorType = negativeShareFactorType;
    }

    public ZeroShareFactorTypeEnum getZeroShareFactorType() {
        return zeroShareFactorType;
    }

    public void setZeroShareFactorType(ZeroShareFactorTypeEnum zeroShareFactorType) {
        this.zeroShareFactorType = zeroShareFactorType;
    }
}
