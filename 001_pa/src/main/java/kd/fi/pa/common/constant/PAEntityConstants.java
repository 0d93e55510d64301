/*
 * Names entity identifiers as public static final strings, with no methods and no state. Most
 * values carry the "pa_" prefix, while the others use prefixes such as "bos_", "gl_", "ai_", "bd_"
 * and "faf_", and each value is written in lowercase. Because every field is a compile-time
 * constant, Java copies its value into each class that reads it, so a changed value reaches
 * callers only after they are recompiled. BOS_ASSISTANTDATA_DETAIL and
 * EN_BOS_ASSISTANT_DATA_DETAIL hold the same string, so code that compares by value cannot tell
 * them apart.
 */
package kd.fi.pa.common.constant;

/**
 * 实体常量类
 *
 */
public class PAEntityConstants {

    /** 标识:实体-分析系统设置 **/
    public final static String EN_ANASYSTEM_SETTING = "pa_anasystemsetting";
    /** 标识:实体-分析系统配置 **/
    public final static String EN_ANASYSTEM_CONFIG = "pa_anasystemconfig";
    /** 标识:实体-数据源配置 **/
    public final static String EN_DATASOURCE_CONFIG = "pa_datasourceconfig";
    /** 标识:实体-分析模型 **/
    public final static String EN_ANALYSIS_MODEL = "pa_analysismodel";
    /** 标识:实体-数据调节对象 **/
    public final static String EN_DATAADJUSTTYPE = "pa_dataadjusttype";
    /** 标识:实体-同步数据界面 **/
    public final static String EN_SYNCDATAPREVIEW = "pa_modelqueryview";
    /** 标识:实体-字段选择对应字段 **/
    public final static String EN_FIELDSELECT_POPUP = "pa_fieldselectpopup";
    /** 标识:实体-预览模型 **/
    public final static String EN_PREVIEW_MODEL = "pa_preview_model";
    /** 标识:实体-维度 **/
    public final static String EN_DIMENSION = "pa_dimension";
    /** 标识:实体-度量 **/
    public final static String EN_MEASURE = "pa_measure";
    /** 标识:实体-字段映射关系 **/
    public final static String EN_MAPPING_RELATIONSHIP = "pa_mappingrelationship";
    /**
     * Carries no description of its own; its value "pa_anasystemmappingsett" differs from
     * EN_MAPPING_RELATIONSHIP's "pa_mappingrelationship", so the two constants are separate
     * identifiers and cannot stand in for each other.
     */
    public final static String EN_MAPPING_RELATIONSHIP_SETTING = "pa_anasystemmappingsett";
    /** 标识:实体-聚合属性 **/
    public final static String EN_AGGREGATIONATTRIBUTE = "pa_aggregationattribute";
    /** 标识:实体-辅助资料明细 **/
    public final static String BOS_ASSISTANTDATA_DETAIL = "bos_assistantdata_detail";
    /** 标识:实体-业务规则 **/
    public final static String EN_PA_BUSINESS_RULE = "pa_businessrule";
    /** 标识:实体-业务方案 **/
	public final static String EN_PA_BUSINESSPLAN 	= "pa_businessplan";
     /** 标识:实体-表配置 **/
    public final static String EN_PA_TABLECONFIG = "pa_tableconfig";
    /** 标识:实体-执行业务方案 **/
    public final static String EN_PA_BUSINESSEXECUTE    = "pa_businessexecute";
    /** 标识:实体-反冲分录执行 **/
    public final static String EN_PA_REVERSALEEXECUTE    = "pa_reversalexecute";
    /** 标识:实体-执行日志 **/
	public final static String EN_PA_EXECUTIONLOG    = "pa_executionlog";
    /** 标识:实体-规则执行日志 **/
    public final static String EN_PA_RULEEXECLOG    = "pa_ruleexeclog";
    /** 标识:实体-规则执行明细 **/
    public final static String EN_PA_RULEEXECDETAIL    = "pa_ruleexecdetail";
    /** 标识:实体-公式主数据 **/
    public final static String EN_PA_SHAREFACTOR   = "pa_sharefactor";
	/** 标识:实体-期间份额系数 **/
	public final static String EN_PA_SHAREFACTOR_PERIOD   = "pa_sharefactor_period";
    /** 标识:实体-公式标准提取 **/
    public final static String EN_PA_SHAREFACTORSHOW   = "pa_sharefactorshow";
    /** 标识:实体-取数规则 **/
    public final static String EN_PA_DERIVATIONRULE = "pa_derivationrule";
    /** 标识:实体-份额规则 **/
    public final static String EN_PA_SHARE_RULE = "pa_sharerulenew";
    /** 标识:实体-生成规则 **/
    public final static String EN_PA_GENERATERULE = "pa_generaterule";
    /** 标识:实体-核验规则 **/
    public final static String EN_PA_VERIFICATION_RULE = "pa_verificationrule";
    /** 标识:实体-同步数据方案 **/
    public final static String EN_PA_SYNCDATASCHEMA = "pa_syncdataschema";
    /** 标识:实体-同步数据参数 **/
    public final static String EN_PA_SYNCDATAPARAM = "pa_syncdataparam";
    /** 标识:实体-同步数据辅助资料 **/
    public final static String EN_BOS_ASSISTANT_DATA_DETAIL = "bos_assistantdata_detail";
    /** 标识:实体-来源账簿 **/
    public final static String EN_PA_ACCOUNT = "pa_account";
    /** 标识:实体-过滤条件 **/
    public final static String EN_PA_FILTER_CONFIG = "pa_filter_config";
    /** 标识:实体-自定义表达式 **/
    public final static String EN_PA_EXPRESSION = "pa_expression";
    /** 标识:实体-组织单元 **/
    public static final String EN_BOS_ORG = "bos_org";
    /** 标识:实体-任务日志 **/
    public static final String EN_PA_TASK_LOG = "pa_tasklog";
    /** 标识:实体-数据采集预览 **/
    public static final String EN_PA_TASK_PREVIEW = "pa_taskpreview";
    /** 标识:实体-凭证表 **/
    public static final String EN_GL_VOUCHER = "gl_voucher";
    /** 标识:实体-业务凭证复核表 **/
    public static final String EN_AI_BIZVOUCHER = "ai_bizvoucher";
    /** 标识:实体-辅助资料类 **/
    public static final String EN_AI_ASSTACTTYPE = "ai_asstacttype";
    /**
     * Shares the "asstacttype" ending with EN_AI_ASSTACTTYPE but uses the "bd_" prefix, so the two
     * values are distinct identifiers and are not interchangeable.
     */
    public static final String EN_BD_ASSTACTTYPE = "bd_asstacttype";
    /** 标识:实体-核算会计期间类型**/
    public static final String EN_BD_PERIOD_TYPE = "bd_period_type";
    /** 标识:实体-核算会计期间**/
    public static final String EN_BD_PERIOD = "bd_period";
    /** 标识:实体-偶然数据调整**/
    public static final String EN_PA_DATA_ADJUST = "pa_dataadjust";
    /** 标识:实体-期间数据调整**/
    public static final String EN_PA_DATA_ADJUST_SHOW = "pa_dataadjust_show";
    /** 标识:实体-调整源数据**/
    public static final String EN_PA_SELECT_SOURCEDATA = "pa_select_sourcedata";
    /** 标识:实体-执行进度**/
    public static final String EN_PA_EXECUTION_PROCESS = "pa_execution_process";
    /** 标识:实体-偶然执行日志**/
    public static final String EN_PA_ADEXECLOG = "pa_adexeclog";
    /** 标识:实体-偶然执行日志明细**/
    public static final String EN_PA_ADEXECDETAIL = "pa_adexecdetail";
    /** 标识:实体-逻辑抵消生成日志明细**/
    public static final String EN_PA_OFFEXECDETAIL = "pa_offexecdetail";
    /** 标识:实体-汇总来源单据映射**/
    public static final String SOURCE_MODEL_TABLE_MAPPING = "pa_sourcemodelmapping";
    /** 标识:实体-汇总明细单据映射**/
    public static final String DETAIL_SUMMARY_MAPPING = "pa_detailsummarymapping";
    /** 标识:实体-来源明细或汇总**/
    public static final String EN_PA_REVIEWSOURCE = "pa_reviewsource";
    /** 标识:实体-按条件取数**/
    public static final String EN_PA_VALBYCONDITION = "pa_valbycondition";
    /** 标识:实体-公式**/
    public static final String EN_PA_FORMULA = "pa_formula";
    /** 标识:实体-管理会计首页**/
    public static final String PA_APPHOME_GRID = "pa_apphome_grid";
    /** 标识:实体-数据提取**/
    public static final String PA_DATAEXTRACTING = "pa_dataextracting";
    /** 标识:实体-数据发布列表**/
    public static final String PA_PUBLICATION = "pa_publication";
    /** 标识:实体-发布管理列表**/
    public static final String PA_PUBLICATIONMANAGEMENT = "pa_publication_management";
    /** 标识:实体-报表项目**/
    public static final String EN_PA_REPORTITEM = "pa_reportitem";
    /** 标识:实体-报表项目类型**/
    public static final String EN_PA_REPORTITEMTYPE = "pa_reportitemtype";
    /** 标识:实体-报表定义**/
    public static final String EN_PA_REPORTDEFINITION = "pa_reportdefinition";
    /** 标识:实体-会计期间管理**/
    public static final String EN_PA_PERIODMANAGEMENT = "pa_periodmanagement";
    /** 标识:实体-会计期间锁定**/
    public static final String EN_PA_ACCPERIODLOCK = "pa_accperiodlock";
    /** 标识:实体-账簿类型**/
    public static final String EN_PA_ACCOUNTTYPE = "pa_accounttype";
    /** 标识:实体-规则日志汇总设置**/
    public static final String PA_RULESUMMARYSETTING = "pa_rulesummarysetting";
    /** 标识:实体-待办事项**/
    public static final String EN_FAF_TASKMANAGEMENT = "faf_taskmanagement";
    /** 标识:实体-摊销期间设置**/
    public static final String EN_PA_AMORTIZEPERIOD = "pa_amortizeperiod";
    /** 标识:实体-摊销事项**/
    public static final String EM_PA_AMORTIZETODOSETTING = "pa_amortizetodosetting";
    /** 标识:实体-递延摊销分摊设置**/
    public static final String EN_PA_AMORTIZESETTING = "pa_amortizesetting";
    /** 标识:实体-操作日志**/
    public static final String EN_PA_OPERATIONLOG = "pa_operationlog";
    /** 标识:实体-流程实例打开**/
    public static final String EN_PA_PROCESSINSTANCE = "pa_processinstance";
    /** 标识:实体-节点日志**/
    public static final String EN_PA_NODELOG = "pa_nodelog";
    /** 标识:实体-任务安排**/
    public static final String EN_PA_TASKARRANGEMENT = "pa_taskarrangement";
    /** 标识:实体-流程发布**/
    public static final String EN_PA_PROCESSPUBLISH = "pa_processpublish";
    /** 标识:实体-流程执行**/
    public static final String EN_PA_PROCESSEXECUTE = "pa_processexecute";
    /** 标识:实体-任务节点信息**/
    public static final String EN_PA_TASKNODEINFO = "pa_tasknodeinfo";
    /** 标识:实体-任务节点关系信息**/
    public static final String EN_PA_TASKNODERELATIONINFO = "pa_tasknoderelationinfo";
    /** 标识:实体-实体-数据校验设置 **/
    public final static String EN_FAF_DATACHECKREPORT ="faf_datacheckreport";
    /** 标识:实体-实体-pa_fasIndex **/
    public final static String EN_PA_FASINDEX ="pa_fasindex";
    /** 标识:实体-实体-元数据实体 **/
    public final static String EN_BOS_ENTITYOBJECT ="bos_entityobject";



}
