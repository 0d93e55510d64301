/*
 * Holds the string keys of the measure entity, which has only header fields and no entry lists,
 * and in AllProperty those keys joined by commas.
 */
package kd.fi.pa.dataadjust;

/**
 * 指标
 */
public class MeasureConstant {
    //实体标识：measure
    public static final String EntityId = "measure";

	// 基础属性
	// 编码
    public static final String Number = "number";
	// 名称
    public static final String Name = "name";
	// 状态
    public static final String Status = "status";
	// 创建人
    public static final String Creator = "creator";
	// 修改人
    public static final String Modifier = "modifier";
	// 有效
    public static final String Enable = "enable";
	// 创建时间
    public static final String Createtime = "createtime";
	// 修改时间
    public static final String Modifytime = "modifytime";
	// 主数据ID
    public static final String Masterid = "masterid";

	// 指标类型
	public static final String Measuretype = "measuretype";
	// 所属体系
	public static final String System = "system";
	// 聚合类型
	public static final String Aggregationtype = "aggregationtype";
	// 指标
	public static final String Measure = "measure";
	// 维度
	public static final String Dimension = "dimension";
	// 维度属性
	public static final String Dimensionattr = "dimensionattr";
	// 非业务维度
	public static final String Dimensionattrnb = "dimensionattrnb";
	// 启用
	public static final String Isdefault = "isdefault";
	// 指标情况类型
	public static final String Situationtype = "situationtype";
	// 指标来源
	public static final String Systemsource = "systemsource";
	// 精度
	public static final String Precision = "precision";

	/**
	 * Comma-separated with a space after each comma, in the same order as the constants above; a
	 * field added above must also be added here if callers are to get it from this string.
	 */
	public static final String AllProperty = "number, name, status, creator, modifier, enable, createtime, modifytime, masterid, measuretype, system, aggregationtype, measure, dimension, dimensionattr, dimensionattrnb, isdefault, situationtype, systemsource, precision";
}
