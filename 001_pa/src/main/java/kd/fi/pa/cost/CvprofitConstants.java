/*
 * Holds shared string constants: the value named PERM_ENTITY, the short keys lb, rb, dt, df, m, v
 * and op, and the BORAD_ keys.
 */
package kd.fi.pa.cost;

public class CvprofitConstants {

    public static final String PERM_ENTITY = "pa_cvprofitschema";

    /**
     * These values are compared as plain strings, and every constant in this class has a distinct
     * value.
     */
    public static final String leftBracket = "lb";
    public static final String rightBracket = "rb";

    public static final String dimensionText = "dt";
    public static final String dimensionFilter = "df";

    public static final String measure = "m";

    public static final String figureValue = "v";

    public static final String operate = "op";

    public static final String BORAD_ANALYSISTYPE = "analysistype";// 分析类型页签
    public static final String BORAD_ANALYSISOBJECT = "analysisobject";// 分析对象
    public static final String BORAD_MODEL = "model";// 选择模型
    public static final String BORAD_ORGSET = "orgset";// 核算组织套

    public static final String BORAD_PERIODENTITY = "periodentity";// 期间实体

    public static final String BORAD_PERIOD = "period";// 时间

    public static final String BORAD_DIMENSION = "dimension";// 维度


    public static final String BORAD_DIMENSION_MEMBERS_txt = "dimensionmembertxt";// 维度成员

    public static final String BORAD_DIMENSION_MEMBERS = "dimensionmember";// 维度成员


    public static final String BORAD_DIMENSION_MEMBERS_TAG = "dimensionmember_TAG";// 标记维度成员变量位置
}
