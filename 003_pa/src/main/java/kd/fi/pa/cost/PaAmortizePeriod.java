/*
 * Key strings for the pa_amortizeperiod entity and for its source and target entries, kept as
 * constants so queries and field reads share one spelling.
 */
package kd.fi.pa.cost;

/**
 * 成本摊销明细表(摊销期间表)
 */
public class PaAmortizePeriod {
    /**表单标识*/
    public static final String FORM_ID = "pa_amortizeperiod";
    /**主键*/
    public static final String ID = "id";
    // 模块
    public static final String SYSTEM = "system";
    /**
     * The ".id" forms address the referenced record's key in query fields and filters.
     */
    public static final String SYSTEM_ID = "system.id";
    // 分析模型
    public static final String MODEL = "model";
    public static final String MODEL_ID = "model.id";
    // 组织
    public static final String ORG = "org";
    public static final String ORG_ID = "org.id";
    // 摊销期间
    public static final String AMORTIZED_PERIOD = "amortizedperiod";
    // 摊提类型
    public static final String AMORTIZED_TYPE = "amortizedtype";
    // 摊提总期间数
    public static final String AMORTIZED_PERIOD_COUNT = "amortizedperiodcount";
    // 摊销执行状态
    public static final String EXECUTE_STATUS = "executestatus";
    /**是否已下账*/
    public static final String OFF_STATUS = "offstatus";
    // 是否生成凭证
    public static final String BILL_STATUS = "billstatus";
    //来源分录
    public static final String ENTITY_SOURCEENTRY = "sourceentry";
    /**
     * Columns of the source entry: sort, key, value and type.
     */
    public static final String S_SORT = "s_sort";
    public static final String S_KEY = "s_key";
    public static final String S_VALUE = "s_value";
    public static final String S_TYPE = "s_type";
    //目标分录
    public static final String ENTITY_TARGETENTRY = "targetentry";
    /**
     * Columns of the target entry, with the same layout under the t_ prefix, plus a sort that
     * refers back to the source row.
     */
    public static final String T_SORT = "t_sort";
    public static final String T_KEY = "t_key";
    public static final String T_VALUE = "t_value";
    public static final String T_TYPE = "t_type";
    //来源顺序
    public static final String T_SRCSORT = "t_srcsort";
}
