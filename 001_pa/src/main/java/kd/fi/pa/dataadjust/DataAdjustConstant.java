/*
 * Lists the keys of the data adjustment bill pa_dataadjust: header fields, toolbar buttons and
 * labels on its form, the summary entry, and the before and after adjustment entries. Each of the
 * two adjustment entries pairs an entry key with a suffix, a control id and an entity id. Those
 * entity ids must stay equal to EntityId in DataAdjustBeforeConstant and DataAdjustAfterConstant.
 */
package kd.fi.pa.dataadjust;

/**
 * 单据常量
 * 主表对象常量
 */
public class DataAdjustConstant {

	// pa_dataadjust
	public static final String EntityId = "pa_dataadjust";
	
	//单据编号
	public static final String Billno = "billno";
	// 状态
	public static final String Billstatus = "billstatus";
	// 创建人
	public static final String Creator = "creator";
	// 修改人
	public static final String Modifier = "modifier";
	// 审核人
	public static final String Auditor = "auditor";
	// 审核日期
	public static final String Auditdate = "auditdate";
	// 修改日期
	public static final String Modifytime = "modifytime";
	// 创建日期
	public static final String Createtime = "createtime";
	// 调整组织
	public static final String Org = "org";

	public static final String receiveOrg = "receiveorg";

	public static final String crossOrg = "crossOrg";
	// 创建组织
	public static final String Createorg = "createorg";
	// 分析体系
	public static final String Analysissystem = "analysissystem";
	// 分析模型
	public static final String Analysismodel = "analysismodel";
	// 期间类型
	public static final String Periodtype = "periodtype";
	// 调整描述
	public static final String Adjustdesc = "adjustdesc";
	// 失败日志
	public static final String Faildesc = "faildesc";
	// 调整状态
	public static final String Adjuststatus = "adjuststatus";
   /**
    * Adjustjson and Adjustjson_tag are separate field keys; changing one string does not change
    * the other.
    */
   public static final String Adjustjson = "adjustjson";
   public static final String Adjustjson_tag = "adjustjson_tag";

   public static final String Periodbasetype = "periodbasetype";
	// 期间
	public static final String Period = "period";
	// 前置校验条件
	public static final String Checkconditionid = "checkconditionid";
	// 调整类型
	public static final String Dataadjusttype = "dataadjusttype";
	// 按钮标识
	public static final String ADD_Entry_Lable1 = "addentrylable1";
	/**
	 * Second add-entry key beside ADD_Entry_Lable1; the next two are the update and delete entry
	 * keys.
	 */
	public static final String ADD_Entry_Lable2 = "addentrylable2";
	public static final String UPDATE_Entry_Lable = "updateadjentry";
	public static final String DELETE_Entry_Lable = "deladjentry";

	public static final String openCardControlpanel1 = "cardentryflexpanelap1";

	public static final String openCardControlpanel3 = "cardentryflexpanelap41";

	public static final String EXPORTBILLDATA_BTN = "exportbilldata";
	/**
	 * Toolbar key of the before-adjustment entry; the select, replace and copy button keys that
	 * follow all share the "advXXXbefore" pattern.
	 */
	public static final String BEFOREADJTOOLBAR = "advcontoolbarap2";
	public static final String SELECTFROMSOURCE_BTN = "advselbefore";

	public static final String REPLACEFROMSOURCE_BTN = "advrepbefore";

	public static final String COPYFROMSOURCE_BTN = "advcopbefore";

	public static final String ADVADDAFTER_BTN = "advaddafter";

	/**
	 * Toolbar key of the after-adjustment entry; the add and import button keys for it use the
	 * "after" ending.
	 */
	public static final String AFTERADJTOOLBAR = "advcontoolbarap3";

	public static final String TBMAIN = "tbmain";

	public static final String IMPORTDATA_BTN = "advimpafter";
	// 汇总分录
	public static final String SummaryEntry = "summaryentry";

	/**
	 * Control id of the summary entry, kept apart from the SummaryEntry key; it must match the
	 * form's id string exactly.
	 */
	public static final String SummaryEntry_id = "493RCOE2M5RG";
	// 调整标题
	public static final String Summaryentry_Adjtitle = "adjtitle";
	// 调整类型
	public static final String Summaryentry_Adjtype = "adjtype";
	// 调整摘要
	public static final String Summaryentry_Adjsummary = "adjsummary";
	/**
     * 汇总待调整
     */
	public static final String Summaryentry_Beforeadj = "beforeadj";
	/**
     * 汇总已调整数
     */
	public static final String Summaryentry_Afteradj = "afteradj";
	/**
     * 汇总调整差额
     */
	public static final String Summaryentry_Gapadj = "gapadj";

	public static final String Summaryentry_Seqlable = "seqlable";

	public static final String Accuitems = "accuitems";

	/**
	 * Label keys for the before, after and gap sums; each matches one of the beforeadj, afteradj
	 * and gapadj summary fields by name only.
	 */
	public static final String BeforeAccuitems_Lable = "beforeadjsumlable";

	public static final String AfterAccuitems_Lable = "afteradjsumlable";

	public static final String GapAccuitems_Lable = "gapadjsumlable";

	/**
	 * Row count label keys, one for each adjustment entry.
	 */
	public static final String BeforeAdjustEntry_RowCountLable = "beforerowcount";

	public static final String AfterAdjustEntry_RowCountLable = "afterrowcount";

	public static final String BeforeAdjustEntry = "beforeadjustentry";

	/**
	 * Suffix paired with the before entry; the after entry uses "_p", so the two suffixes stay
	 * distinct.
	 */
	public static final String BeforeAdjustEntry_suffix = "_b";

	public static final String BeforeAdjustEntry_id = "vA6wMBmB3nwDmQnQjl";

	/**
	 * Same string as DataAdjustBeforeConstant.EntityId; the two must change together.
	 */
	public static final String BeforeAdjustEntry_Basedata_id = "pa_dataadjust_before";

	public static final String Originid = "originid";

	/**
	 * Valid is the field key, while Valid_value and Valid_unvalue are the two value strings
	 * defined for it; Valid and Valid_value are equal strings.
	 */
	public static final String Valid = "valid";

	public static final String Valid_value = "valid";

	public static final String Valid_unvalue = "unvalid";

	public static final String AfterAdjustEntry = "afteradjustentry";

	/**
	 * Suffix for the after entry, distinct from the before entry's "_b".
	 */
	public static final String AfterAdjustEntry_suffix = "_p";

	public static final String AfterAdjustEntry_id = "Bsa3acmfVSBib25bcO";

	/**
	 * Same string as DataAdjustAfterConstant.EntityId; the two must change together.
	 */
	public static final String AfterAdjustEntry_Basedata_id = "pa_dataadjust_after";
}
