/*
 * Field keys for the period-level share factor bill "pa_sharefactor_period". It has bill number,
 * status and audit fields, links to a factor and a period, and a value and dimension entry. The
 * entry keys have the same values as the matching keys in SharefactorConstant, so code that copies
 * factor values into a period bill can use the same entry field names on both sides.
 */
package kd.fi.pa.shareFactor;

/**
 * Only static string constants live here. Each value must equal the field key on the entity, or
 * lookups by that key will not find the field.
 */
public class Sharefactor_PeriodConstant {

    /**
     * Entity key for the period share factor bill, used wherever an entity number is expected when
     * loading or querying these bills.
     */
    public static final String ENTITYID = "pa_sharefactor_period";
    /**
     * 单据编码
     */
    public static final String BILLNO = "billno";
    /**
     * 状态
     */
    public static final String BILLSTATUS = "billstatus";
    /**
     * 创建人
     */
    public static final String CREATOR = "creator";
    /**
     * 更新人
     */
    public static final String MODIFIER = "modifier";
    /**
     * 审核人
     */
    public static final String AUDITOR = "auditor";
    /**
     * 审核时间
     */
    public static final String AUDITDATE = "auditdate";
    /**
     * 更新时间
     */
    public static final String MODIFYTIME = "modifytime";
    /**
     * 创建时间
     */
    public static final String CREATETIME = "createtime";
    /**
     * 分析体系
     */
    public static final String ANALYSIS_SYSTEM = "analysis_system";
    /**
     * 分析模型
     */
    public static final String ANALYSIS_MODEL = "analysis_model";
    /**
     * 因子
     */
    public static final String SHAREFACTOR = "sharefactor";
    /**
     * 期间
     */
    public static final String PERIOD = "period";
    /**
     * 因子类型
     */
    public static final String FACTORTYPE = "factortype";
    /**
     * 控制维度
     */
    public static final String DIMENSION = "dimension";
    /**
     * 单位
     */
    public static final String UNITFIELD = "unitfield";


    /**
     * 因子值和维度分录
     */
    public static final String ENTRYENTITYID_SHARE_FACTOR_ENTRY = "share_factor_entry";
    /**
     * 序号
     */
    public static final String SHARE_FACTOR_ENTRY_SEQ = "seq";
    /**
     * 因子值
     */
    public static final String SHARE_FACTOR_ENTRY_VALUE = "value";

    /**
     * 值所在维度pks
     */
    public static final String SHARE_FACTOR_ENTRY_VALUE_PKS = "value_pks";

    /**
     * 值所在维度pks标记
     */
    public static final String SHARE_FACTOR_ENTRY_VALUE_PKS_TAG = "value_pks_tag";

    /**
     * 值所在维度jsonstr
     */
    public static final String SHARE_FACTOR_ENTRY_DIMENSIONJSON = "dimensionjson";

    /**
     * 值所在维度jsonstr标记
     */
    public static final String SHARE_FACTOR_ENTRY_DIMENSIONJSON_TAG = "dimensionjson_tag";

    /**
     * 备注
     */
    public static final String NOTE = "note";
}
