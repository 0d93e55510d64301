/*
 * Holds the display data of one regular trace node as ready-made text and small objects. typeValue
 * is the business type code that logic compares, while type is only the word shown;
 * SelectedDetailNode falls back to this typeValue when the control sends the code nested rather
 * than flat. rules and subExecLogId belong to business summaries, and the two trunk fields point
 * from a node to its main-line detail node and that node's row.
 */
package kd.fi.pa.review.model;

import java.util.List;

/**
 * What a regular node shows: measure, business type, organization, account, apportion line and rule text.
 */
public class NodeDataInfo {

    // 度量编码
    private String measureNumber;
    // 度量名称
    private String measureName;
    // 度量值（按精度显示）
    private String measureValue;
    // 类型显示名：汇总/明细
    private String type;
    // 业务类型编码 DataReviewBusinessTypeEnum
    private String typeValue;
    // 组织名称
    private String org;
    // 科目名称
    private String account;
    // 分摊/推导/摊销信息
    private ApportionInfo apportion;
    // 规则描述行，仅业务汇总
    private List<NodeRuleInfo> rules;
    // 业务汇总的交易序列
    private String subExecLogId;
    // 主干明细节点id
    private String trunkDetailNodeId;
    // 主干明细数据id
    private String trunkDetailDataId;

    public String getMeasureNumber() {
        return measureNumber;
    }

    public void setMeasureNumber(String measureNumber) {
        this.measureNumber = measureNumber;
    }

    public String getMeasureName() {
        return measureName;
    }

    public void setMeasureName(String measureName) {
        this.measureName = measureName;
    }

    public String getMeasureValue() {
        return measureValue;
    }

    /**
     * Kept as a String so the value is shown exactly as formatted to the measure's precision; it
     * is not meant for arithmetic.
     */
    public void setMeasureValue(String measureValue) {
        this.measureValue = measureValue;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTypeValue() {
        return typeValue;
    }

    /**
     * SelectedDetailNode.getTypeValue reads this field whenever its own flat code is null or
     * empty, so a node sent back nested depends on it being set here.
     */
    public void setTypeValue(String typeValue) {
        this.typeValue = typeValue;
    }

    public String getOrg() {
        return org;
    }

    public void setOrg(String org) {
        this.org = org;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public ApportionInfo getApportion() {
        return apportion;
    }

    /**
     * The percentage inside is display text such as "25%" or "", not a number to compute with.
     */
    public void setApportion(ApportionInfo apportion) {
        this.apportion = apportion;
    }

    public List<NodeRuleInfo> getRules() {
        return rules;
    }

    /**
     * The list is kept as passed, not copied; it may be null or empty, so readers should check
     * both.
     */
    public void setRules(List<NodeRuleInfo> rules) {
        this.rules = rules;
    }

    public String getSubExecLogId() {
        return subExecLogId;
    }

    public void setSubExecLogId(String subExecLogId) {
        this.subExecLogId = subExecLogId;
    }

    public String getTrunkDetailNodeId() {
        return trunkDetailNodeId;
    }

    /**
     * This is a node id in the same id space that NodeEdge source and target refer to, while
     * trunkDetailDataId holds the detail row id of that node.
     */
    public void setTrunkDetailNodeId(String trunkDetailNodeId) {
        this.trunkDetailNodeId = trunkDetailNodeId;
    }

    public String getTrunkDetailDataId() {
        return trunkDetailDataId;
    }

    public void setTrunkDetailDataId(String trunkDetailDataId) {
        this.trunkDetailDataId = trunkDetailDataId;
    }
}
