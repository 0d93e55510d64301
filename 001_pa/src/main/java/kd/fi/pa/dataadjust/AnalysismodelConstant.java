/*
 * Holds the string keys of the analysis model entity: its header fields, the dimension_entry and
 * measure_entry entry lists with their row fields, and AllProperty, which joins header keys with
 * commas for loading them in one select. Every member is a public static final String, so callers
 * read the values directly and the class keeps no state.
 */
package kd.fi.pa.dataadjust;

/**
 * 分析模型实体常量
 */
public class AnalysismodelConstant {
    //实体ID：analysismodel
    public static final String EntityId = "analysismodel";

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
	// 维度成员
    public static final String EntryEntityId_dimension_entry = "dimension_entry";
    /**
     * Both entry lists use "seq" for row order, so this value equals Measure_entry_Seq; which row
     * it reads depends only on the entry being walked.
     */
    public static final String Dimension_entry_Seq = "seq";
    public static final String Dimension_entry_Dimension = "dimension";
    /**
     * Row field keys of the dimension entry; each is its own column key, so renaming one in the
     * entity means changing only that constant.
     */
    public static final String Dimension_entry_Field_name = "field_name";
    public static final String Dimension_entry_Field_number = "field_number";
    /**
     * A separate key from Dimension_entry_Field_number; changing one string does not change the
     * other.
     */
    public static final String Dimension_entry_Field_number_tag = "field_number_tag";
    // 必须使用维度
    public static final String Dimension_entry_Necessity_dim = "necessity_dim";


    // 指标成员
    public static final String EntryEntityId_measure_entry = "measure_entry";
	// 序号
    public static final String Measure_entry_Seq = "seq";
	// 指标
    public static final String Measure_entry_Measure = "measure";
	// 指标字段标识
    public static final String Measure_entry_Measure_fieldname = "measure_fieldname";
    // 指标字段编码
    public static final String Measure_entry_Measure_fieldnumber = "measure_fieldnumber";

	// 描述
	public static final String Description = "description";
	// 所属体系
	public static final String Analysis_system = "analysis_system";
	// 维度多基础资料
	public static final String Dim_mulbase = "dim_mulbase";
	// 指标多基础资料
	public static final String Measure_mulbase = "measure_mulbase";
	// 主表
	public static final String Tablename = "tablename";
	// 模型分区期间类型
	public static final String Periodtype = "periodtype";
	// 表项目分录名称
	public static final String Itemclasstypefield = "itemclasstypefield";
	// 账簿
	public static final String Accounttable = "accounttable";
	// 版本
	public static final String Version = "version";
	// 列表过滤是否新增
	public static final String Isnewlistfilter = "isnewlistfilter";


    // 所有属性
	public static final String AllProperty = "number, name, status, creator, modifier, enable, createtime, modifytime, masterid, description, analysis_system, dim_mulbase, measure_mulbase, tablename, tablenumber, periodtype, itemclasstypefield, accounttable, version, isnewlistfilter";
}
