/*
 * Gives the string keys of the dimension entity: header fields, the dimensionentryentity list of
 * field rows, and the entryentityenums list of title and value pairs. AllProperty joins the header
 * keys with commas for a one-shot select, while the entry row keys are kept out of it. Both entry
 * lists reuse "seq" for row order.
 */
package kd.fi.pa.dataadjust;

/**
 * 维度配置实体常量
 */
public class DimensionConstant {
    //实体标识：dimension
    public static final String EntityId = "dimension";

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

	/**
	 * Key of the dimension's owning-system field; MeasureConstant.System uses the same string.
	 */
	public static final String System = "system";
	// 维度类型
	public static final String Dimensiontype = "dimensiontype";
	// 启用
	public static final String Isdefault = "isdefault";
	// 维度来源
	public static final String Dimensionsource = "dimensionsource";
	// 辅助资料来源
	public static final String Assistantsource = "assistantsource";
	// 类型属性字段标识
	public static final String Typefield = "typefield";
	// 业务逻辑分组
	public static final String Grouptype = "grouptype";
	// 辅助资料类型
	public static final String Group = "group";

	// 维度成员
	public static final String EntryEntityId_dimensionentryentity = "dimensionentryentity";
	// 序号
    public static final String Dimensionentryentity_Seq = "seq";
	// 字段名称
    public static final String Dimensionentryentity_Fieldname = "fieldname";
	// 字段标识
    public static final String Dimensionentryentity_Fieldnumber = "fieldnumber";
	// 数据类型
    public static final String Dimensionentryentity_Datatype = "datatype";

	// asstacttype
	public static final String Asstacttype = "asstacttype";
	
	// 资料来源
	public static final String Systemsource = "systemsource";

	// 维度字段枚举值分录
	public static final String EntryEntityId_entryentityenums = "entryentityenums";

	// 序号
	public static final String Entryentityenums_Seq = "seq";

	// 标题
	public static final String Entryentityenums_Title = "title";

	// 值
	public static final String Entryentityenums_Value = "value";

    // 所有属性
	public static final String AllProperty = "number, name, status, creator, modifier, enable, createtime, modifytime, masterid, system, dimensiontype, isdefault, dimensionsource, assistantsource, typefield, grouptype, group, asstacttype, systemsource";
}
