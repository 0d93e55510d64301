/*
 * Field keys for the share factor entity "pa_sharefactor": its header fields, the factor value and
 * dimension entry "share_factor_entry", and the application period entry "shareperiodentry".
 * Forms, plugins and queries that read or write these fields use these constants, so each value
 * must match the entity's field keys exactly. A renamed key here changes what those callers read
 * and write.
 */
package kd.fi.pa.shareFactor;

/**
 * Only static string constants live here. The entry-level keys are looked up inside their own
 * entry collection, which is why "seq" can serve both entries under separate names without
 * clashing.
 */
public class SharefactorConstant {

    /**
     * Entity key for the share factor; pass it wherever an entity number is expected, such as
     * loading, querying or saving share factor objects.
     */
    public static final String ENTITYID = "pa_sharefactor";

    /**
     * 因子编码
     */
    public static final String NUMBER = "number";
    /**
     * 因子名称
     */
    public static final String NAME = "name";
    /**
     * 状态
     */
    public static final String STATUS = "status";
    /**
     * 创建人
     */
    public static final String CREATOR = "creator";
    /**
     * 更新人
     */
    public static final String MODIFIER = "modifier";
    /**
     * 是否启用
     */
    public static final String ENABLE = "enable";
    /**
     * 创建时间
     */
    public static final String CREATETIME = "createtime";
    /**
     * 更新时间
     */
    public static final String MODIFYTIME = "modifytime";
    /**
     * 主数据id
     */
    public static final String MASTERID = "masterid";
    /**
     * 分析体系
     */
    public static final String ANALYSIS_SYSTEM = "analysis_system";
    /**
     * 因子描述
     */
    public static final String DESCRIBE = "describe";
    /**
     * 控制维度
     */
    public static final String DIMENSION = "dimension";
    /**
     * 因子类型
     */
    public static final String FACTORTYPE = "factortype";
    /**
     * 分析模型
     */
    public static final String ANALYSIS_MODEL = "analysis_model";
    /**
     * 因子单位(单位字段)
     */
    public static final String UNITFIELD = "unitfield";

    /**
     * 值和维度分录
     */
    public static final String ENTRYENTITYID_SHARE_FACTOR_ENTRY = "share_factor_entry";
    /**
     * 序号
     */
    public static final String SHARE_FACTOR_ENTRY_SEQ = "seq";
    /**
     * 值
     */
    public static final String SHARE_FACTOR_ENTRY_VALUE = "value";
    /**
     * 值所在维度jsonstr
     */
    public static final String SHARE_FACTOR_ENTRY_DIMENSIONJSON = "dimensionjson";

    /**
     * 值所在维度jsonstr标记
     */
    public static final String SHARE_FACTOR_ENTRY_DIMENSIONJSON_TAG = "dimensionjson_tag";

    /**
     * 值所在维度pks
     */
    public static final String SHARE_FACTOR_ENTRY_VALUE_PKS = "value_pks";

    /**
     * 值所在维度pks标记
     */
    public static final String SHARE_FACTOR_ENTRY_VALUE_PKS_TAG = "value_pks_tag";

    /**
     * 是否是导入数据
     */
    public static final String ISIMPORT = "isimport";
    /**
     * 应用期间分录
     */
    public static final String ENTRYENTITYID_SHAREPERIODENTRY = "shareperiodentry";
    /**
     * 序号
     */
    public static final String SHAREPERIODENTRY_SEQ = "seq";
    /**
     * 应用期间id
     */
    public static final String SHAREPERIODENTRY_SHAREPERIODID = "shareperiodid";
    /**
     * 应用期间
     */
    public static final String SHAREPERIODENTRY_SHAREPERIODPERIOD = "shareperiodperiod";
    /**
     * 期间号
     */
    public static final String SHAREPERIODENTRY_SHAREPERIODNUM = "shareperiodnum";
    /**
     * 期间状态
     */
    public static final String SHAREPERIODENTRY_SHAREPERIODSTATUS = "shareperiodstatus";

}
