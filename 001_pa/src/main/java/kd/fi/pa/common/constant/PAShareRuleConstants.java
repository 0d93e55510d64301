/*
 * Defines the string identifiers shared by the allocation (share) rule code: form field and entry
 * keys for send, receive and limit dimensions, flex panel and popup page keys, keys for parameters
 * passed between forms and actions, and report identifiers. Several constants are marked as having
 * to match the form design, so changing a literal breaks every lookup that uses it rather than
 * renaming a field. The class holds only compile-time constants and no state. Most values are
 * literals; the two tag keys and the special-field list are derived from other constants in this
 * class.
 */
package kd.fi.pa.common.constant;

import java.util.Arrays;
import java.util.List;

/**
 * Declares no constructor, so Java supplies a public no-argument one; an instance adds nothing,
 * since every member is static.
 */
public class PAShareRuleConstants {

    // 分配维度，收款组合分录标识 receiveentryentity
    public static final String RECEIVE_ENTRYENTITY = "receiveentryentity";
    /**
     * Holds the same literal as RECEIVE_ENTRYENTITY, so code using either name reads and writes
     * the same receive combination entry.
     */
    public static final String RECEIVE_ENTRY = "receiveentryentity";
    // 分配维度，收款组合分录-子分录标识
    public static final String SUB_VIEW_ENTRYENTITY = "entryentity";
    // 分配维度，收款组合分录-维度名称
    public static final String RECEIVE_MATE_NAME = "receivematename";
    // 分配维度，收款组合分录-维度中文名称2
    public static final String RECEIVE_MATE_VALUE = "receiveDimensionValue";
    // 分配维度，收款组合分录-维度类型
    public static final String RECEIVE_MATE_TYPE = "receivedimtype";
    // 分配维度，收款组合分录-收款条件
    public static final String RECEIVE_CONDITION = "comboreceive";
    // 分配维度，收款组合分录，值串-文本类型
    public static final String DIMENSION_VALUE = "receivedimvalue";
    // 分配维度，收款组合分录，值串-ID类型
    public static final String DIMENSION_IDS = "receivedimid";
    // 值串-存文本
    public static final String DIMENSIONTEXT = "receivedimensiontext";
    /**
     * Resolves at compile time to "receivedimensiontext_tag", the text key with the "_tag" suffix
     * appended.
     */
    public static final String DIMENSIONTEXT_TAG = DIMENSIONTEXT + "_tag";
    //分配维度-取值类型
    public static final String DIMENSION_TYPE = "dimensiontype";
    // 分配维度，收款维度字段标识
    public static final String RECEIVE_DIMENSION = "receivedimension";
    // 多组织分摊选项值（从参数中获取）
    public static final String MULTIORGSHARE = "multiorgshare";
    // 分配维度，收款组合分录-子分录FindProFlex收款维度
    public static final String SUB_VIEW_META = "pa_sharerulereceiveshow";
    // 分配维度，收款组合分录-子分录 收款限制
    public static final String LIMIT_SUB_VIEW_META = "pa_sharerulelimitcomb";
    // 子分录flex展示页面
    public static final String SHOW_SUB_FLEX = "receivesubflex";
    // 子分录限制flex维值展示
    public static final String SHOW_SUB_LIMIT_FLEX = "limitsubflex";
    // TAG-支持页面Flex支持组合框
    public static final String SUBVALUE_TAG = "subvalue_tag";
    /**
     * Counterpart of SUBVALUE_TAG for the limit sub-entry flex, keeping the receive and limit
     * combo values under separate keys.
     */
    public static final String SUBVALUELIMIT_TAG = "subvaluelimit_tag";
    // 分摊系数传参使用key
    public static final String FACTOR_VALUE = "factorValue";
    // 拼装传参使用key
    public static final String PARAMS = "params";
    /**
     * These three keys name the column key, column name and column number entries inside the
     * assembled parameter map keyed by PARAMS.
     */
    public static final String COLUMN_KEY = "columnKey";
    public static final String COLUMN_NAME = "columnName";
    public static final String COLUMN_NUMBER = "columnNumber";
    // OlapAction使用传参
    public static final String PARAM_SHARE_TYPE = "shareType";
    /**
     * Sent together with PARAM_SHARE_TYPE; the share type and its detail parameters travel as
     * separate entries.
     */
    public static final String PARAM_DETAIL = "detailParams";
    //表单属性-固定分摊比率
    public static final String SHARE_RATE = "sharerate";
    // 表单属性，固定分摊金额
    public static final String SHARE_VALUE = "sharevalue";
    //表单属性-币别
    public static final String SHARE_UNIT = "shareunit";
    // 表单属性，分摊月份（格式“yyyy-MM”）
    public static final String SHARE_PERIOD = "period";
    // 发送、限制、接收维度共有行控件标识
    public static final String ROW_CONTROLLER = "advcontoolbarap";
    // 手工维度，维度来源字段
    public static final String RECEIVE_DIMENSION_SOURCE = "dimensionsource_id";
    // 维度名称，编号，id
    public static final String NAME = "name";
    /**
     * Generic property keys reused for the number and the id of a dimension record.
     */
    public static final String NUMBER = "number";
    public static final String ID = "id";
    // 接收规则类型
    public static final String RECEIVE_RULE_TYPE = "receiverule";
    // 手工维度，元数据标识
    public static final String BOS_ASS_META = "bos_assistantdata_detail";
    //助记码 回调方法标识
    public static final String BOS_ASS_CALLBACK = "bosAssCallBack";
    // 手工维度，通用标识
    public static final String OTHER_CALLBACK = "otherCallBack";
    // 手工维度，通用 Flex展示页面
    public static final String OTHER_FLEX = "pa_shareentryinput";
    // 发送维度字段标识，和界面设计中保持一致
    public static final String SEND_DIMENSION = "senddimension";
    // 分摊指标，和界面设计中保持一致
    public static final String SHARE_MEASURE = "mulbasedatafield";
    // 发送维度，维值
    public static final String SEND_DIMENSION_VALUE = "dimensionvalue";
    // 发送维度，id
    public static final String SEND_DIMENSION_IDS = "dimensionid";
    /**
     * Send-side counterparts of DIMENSIONTEXT and DIMENSIONTEXT_TAG; the tag resolves to
     * "dimensiontext_tag".
     */
    public static final String SEND_DIMENSIONTEXT = "dimensiontext";
    /**
     * Derived by string concatenation of constants, so it is itself a compile-time constant and
     * can be used in switch labels.
     */
    public static final String SEND_DIMENSIONTEXT_TAG = SEND_DIMENSIONTEXT + "_tag";
    // 发送维度，发送组合分录标识
    public static final String SEND_ENTRY = "sendentryentity";
    // 发送维度，发送组合分录-维度名称
    public static final String SEND_MATE_NAME = "sendmatename";
    // 发送维度，发送组合分录-维度类型
    public static final String SEND_MATE_TYPE = "senddimtype";
    // 发送维度，发送组合分录-发送条件
    public static final String SEND_CONDITION = "combofield";

    //转入分摊层级编号
    public static final String INPUT_RATIO_BOX = "inputratiobox";
    //转入分摊层级编号
    public static final String LIMIT_BOX = "limitbox";
    //限制类型
    public static final String LIMIT_TYPE = "limittype";
    // 源科目（固定分摊时使用）
    public static final String ACCOUNT = "account";
    // Flex数据容器标识
    public static final String SAVE_SUB_DATA_ENTRY = "savesubflexdata";
    // Flex数据容器标识（限制维值维值）
    public static final String SAVE_SUB_LIMIT_DATA_ENTRY = "savesublimit";
    // 弹出页面标识符
    public static final String SAVE_SUB_PAGE = "showPage";
    // 弹出页面标识符（限制维值维值）
    public static final String SAVE_SUB_LIMIT_PAGE = "showPageLimit";
    //分摊系数
    public static final String SHARE_FACTOR = "sharefactor";

    //接收数据行控制容器
    public static final String RECEIVE_ROW_CONTROLLER = "toolbarap";

    //高级版基础资料实体（手工录入）
    public static final String BASE_DATA_ID = "fbasedataid";

    // 收款指标，和界面设计中保持一致
    public static final String RECEIVE_MEASURE = "measure";
    // FormAction使用传参
    public static final String SHARE_KEY_IDS = "shareKeyIds";
    /**
     * These keys, together with SHARE_KEY_IDS, carry the selected share value and the currency
     * unit's id and metadata name between forms.
     */
    public static final String SELECT_SHARE_VALUE = "selectShareValue";
    public static final String SHARE_UNIT_ID = "shareUnitId";
    public static final String SHARE_UNIT_METANAME = "shareUnitMetaName";
    // 固定分摊比例固定传参标识
    public static final String SHARE_RATIO = "shareRatio";
    // 分摊系统
    public static final String ANALYSIS_SYSTEM = "analysissystem";
    // 分析模型
    public static final String ANALYSIS_MODEL = "analysismodel";
    // 科目类型
    public static final String ACCOUNT_TYPE = "accounttype";
    // define百
    public static final String HUNDRED = "100";
    // 分配规则-子分录限制flex
    public static final String SUB_VIEW_ENTRY_LIMIT = "entryentitylimit";
    /**
     * Identifier of the receive button control on the rule form.
     */
    public static final String RECEIVE_BUTTON = "receivebutton";
    // 发送维度区域标识符
    public static final String TITLE_FLEX = "titleapanel";
    // 收款内容区域标识符
    public static final String CONENT_FLEX = "conentpanel";
    // 基本信息区域标识符
    public static final String BASEINFO_FLEX = "fs_baseinfo";
    // 限制维度传参
    public static final String PARAM_LIMIT_VALUE = "limitParams";
    //发送维度对口信息
    public static final String ACTION_ID_DIMENSIONINFO_SENDER = "senderdimensioninfo";
    // 接收维度对口信息
    public static final String ACTION_ID_DIMENSIONINFO_RECEIVER = "receiverdimensioninfo";

    // 分摊因子引用 - 特殊值处理
    public static final String SPECIALVALUEHANDLE = "specialvaluehandle";
    //负数时引用类型
    public static final String NEGATIVE_SHAREFACTORTYPE = "negativesharefactortype";
    //零值时引用类型
    public static final String ZERO_SHAREFACTORTYPE = "zerosharefactortype";
    /**
     * Groups the negative-value and zero-value factor type fields so callers can loop over both
     * special cases. Arrays.asList returns a fixed-size list, so add or remove throws
     * UnsupportedOperationException, while set would replace an element for every user of this
     * shared list.
     */
    public static final List<String> SPECIAL_FIELDS = Arrays.asList(NEGATIVE_SHAREFACTORTYPE, ZERO_SHAREFACTORTYPE);

    /* 关联组标识 */
    //关联组维度
    public static final String RELATED_GROUP_DIM = "relatedgroupdim";

    //基础资料
    public static final String DIMENSION_TYPE_BASE_DATA = "dimensiontype_basedata";
    //辅助属性资料
    public static final String DIMENSION_TYPE_ASSISTANT = "dimensiontype_assistant";

    /**
     * Key of the add-share flag field.
     */
    public static final String ADD_SHARE_FLAG = "addshareflag";

    /* 源&目标标记 */
    // 标记分录
    public static final String FLAG_ENTRY = "flagentryentity";
    // 标记类型
    public static final String FLAG_TYPE = "f_flagtype";
    // 目标维度
    public static final String FLAG_TARGET_DIM = "f_targetdim";
    // 源维度
    public static final String FLAG_SOURCE_DIM = "f_sourcedim";
    // 维值描述
    public static final String FLAG_VALUE_TEXT = "f_valuetext";
    // 维值ID
    public static final String FLAG_VALUE = "f_value";


    /* *****分摊报表--标识常量******* */
    public static final String REPORT_BEFOREALLOCATION = "report_beforeallocation";
    /**
     * Identifiers of the four allocation report views: before allocation, send, receive and after
     * allocation.
     */
    public static final String REPORT_SEND = "report_send";
    public static final String REPORT_RECEIVE = "report_receive";
    public static final String REPORT_AFTERALLOCATION = "report_afterallocation";

    /**
     * Sort keys exist only for the before-allocation, send and receive reports; the
     * after-allocation report has no sort identifier here.
     */
    public static final String REPORT_BEFOREALLOCATION_SORT = "report_beforeallocation_sort";
    public static final String REPORT_SEND_SORT = "report_send_sort";
    public static final String REPORT_RECEIVE_SORT = "report_receive_sort";

    /* 实时取数计算的参数 */
    //接收比例取值
    public static final String SHARE_SENDRATETYPE = "sendratetype";
    //指标（固定读取A，使用B时再选择）
    public static final String SHARE_FASINDEXSENDRATE = "fasindexsendrate";
    //指标（取转入科目的指标值）
    public static final String SHARE_FASINDEX = "fasindex";
}
