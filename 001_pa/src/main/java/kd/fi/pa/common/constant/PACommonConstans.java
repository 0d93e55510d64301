package kd.fi.pa.common.constant;

/**
 * 通用常量
 *
 *
 */
public class PACommonConstans {
    
    /** 数据库常量: 分析系统数据源：fias **/
    public static final String DB_KEY = "fias";
    
    /** 数据库常量: fias.ck **/
    public static final String DB_KEY_CK = "fias.ck";

    /** 数据库常量: 集团财务云——管理会计：pa **/
    public static final String PA_APPLICATION = "pa";
    
    /** 数据库常量: 集团财务云——基础云：faf **/
    public static final String FAF_APPLICATION = "faf";

    /**
     * Application id constant for this module, used as given.
     */
    public static final String PA_BIZAPPID = "RPHRHCNZ0Z2";

    /**
     * Business unit id constant, used as given.
     */
    public static final String PA_BIZUNITID = "2A=FHWYEOC9I";
    
    /** 常用属性: ID **/
    public static final String KEY_ID = "id";
    
    /** 常用属性: 名称+编码 **/
    public static final String KEY_NAME = "name";
    /**
     * Shares the comment above with KEY_NAME: the number (code) property.
     */
    public static final String KEY_NUMBER = "number";
    
    /** 常用属性: 序号 **/
    public static final String KEY_SEQ = "seq";

    /** 常用属性: 单号 **/
    public static final String KEY_BILLNO = "billno";

    /** 常用属性: 分组名称 **/
    public static final String KEY_GROUP = "group";

    /** 常用属性: 状态 **/
    public static final String KEY_STATUS = "status";
    
    /** 常用属性: 单据状态 **/
    public static final String KEY_BILLSTATUS = "billstatus";
    
    /** 常用属性: 创建人 **/
    public static final String KEY_CREATOR = "creator";
    
    /** 常用属性: 更新人 **/
    public static final String KEY_MODIFIER = "modifier";

    /** 常用属性: 主表ID **/
    public static final String KEY_MASTERID = "masterid";

    /** 常用属性: 启用**/
    public static final String KEY_ENABLE = "enable";
    
    /** 常用属性: 创建时间**/
    public static final String KEY_CREATETIME = "createtime";

    /** 常用属性: conent**/
    public static final String KEY_CONENTPANEL = "conentpanel";

    /** 常用属性: entityName**/
    public static final String KEY_ENTITYNAME = "entityName";

    /** 布局: EntryID**/
    public static final String KEY_ENTRYID = "EntryID";

    /**布局 DetailID **/
    public static final String KEY_DETAILID = "DetailID";
    
    /** 布局: operatepanel**/
    public static final String KEY_OPERATEPANEL = "operatepanel";
    
    /** 布局: contentpanel**/
    public static final String KEY_CONTENTPANEL = "contentpanel";
    
    /** 布局: fs_baseinfo**/
    public static final String KEY_FS_BASEINFO = "fs_baseinfo";

    /** 布局: flexpanelap1**/
    public static final String KEY_FLEXPANELAP1 = "flexpanelap1";

    /** 布局: flexpanelap4**/
    public static final String KEY_FLEXPANELAP4 = "flexpanelap4";

    /** 布局: toolbarap **/
    public static final String KEY_TOOLBARAP = "toolbarap";
    
    /** 布局: useorg **/
    public static final String KEY_USEORG = "useorg";

    /** 布局: org **/
    public static final String KEY_ORG = "org";

    /** 布局: bd_period **/
    public static final String KEY_BD_PERIOD = "bd_period";

    /** 列: version **/
    public static final String COLUMN_VERSION = "version";
    
    /** 进度条: progressbarap**/
    public static final String KEY_PROGRESSBAR = "progressbarap";
    
    /** 布局: imageap 标题栏之间的分割条**/
    public static final String KEY_IMAGEAP = "imageap";
    
    /** 布局: save**/
    public static final String KEY_SAVE = "save";
    
    /** 布局: close**/
    public static final String KEY_CLOSE = "close";
    
    /** 布局: bar_close**/
    public static final String BAR_CLOSE = "bar_close";
    
    /** 布局: saveandnew**/
    public static final String KEY_SAVEANDNEW = "saveandnew";
    
    /** 布局: btnok**/
    public static final String KEY_BTNOK = "btnok";
    
    /** 布局:  add **/
    public static final String KEY_ADD = "add";
    
    /** 布局:  btncancel **/
    public static final String KEY_BTNCANCEL = "btncancel";

    /** 布局:  disable **/
    public static final String KEY_DISABLE = "disable";

    /** 布局:  btndel **/
    public static final String KEY_BTNDEL = "btndel";
    
    /** 布局:  refresh **/
    public static final String KEY_REFRESH = "refresh";
    
    /** 布局:  moveentryup **/
    public static final String KEY_MOVEENTRYUP = "moveentryup";

    /** 布局:  moveentrydown **/
    public static final String KEY_MOVEENTRYDOWN = "moveentrydown";

    /** 布局:  deleteentry **/
    public static final String KEY_DELETEENTRY = "deleteentry";

    /** 布局:  copyentryrow **/
    public static final String KEY_COPYENTRYROW = "copyentryrow";

    /** 布局:  query **/
    public static final String KEY_QUERY = "query";
    
    /** 布局:  tbmain **/
    public static final String KEY_TBMAIN = "tbmain";
    
    /** 布局: newentry **/
    public static final String KEY_NEWENTRY = "newentry";
   
    /** 布局: submit **/
    public static final String KEY_SUBMIT = "submit";
    
    /** 布局: tblsubmit **/
    public static final String KEY_TBLSUBMIT = "tblsubmit";

    /** 布局: unsubmit **/
    public static final String KEY_UNSUBMIT = "unsubmit";

    /** 布局: audit **/
    public static final String KEY_AUDIT = "audit";

    /** 布局: unaudit **/
    public static final String KEY_UNAUDIT = "unaudit";

    /** 布局: auditdate **/
    public static final String KEY_AUDITDATE = "auditdate";

    /** Operate: 删除**/
    public static final String OPERATE_DELETE = "delete";
    
    /** toobar: save **/
    public static final String BAR_SAVE = "bar_save";

    /** toolbar: submit **/
    public static final String BAR_SUBMIT = "bar_submit";
    
    /** titlepanelflex **/
    public static final String KEY_TITLEPANELFLEX = "titlepanelflex";
    
    /** contentpanelflex **/
    public static final String KEY_CONTENTPANELFLEX = "contentpanelflex";

    /** 列: 状态**/
    public static final String COLUMN_OPERATIONSTATUS = "operationstatus";
    
    /** 列: 数据状态 **/
    public static final String COLUMN_DATASTATUS = "datastatus";
    
    /** 列: del 逻辑删除 **/
    public static final String COLUMN_DEL = "del";
    
    /** 列: collectstatus 采集结果**/
    public static final String COLUMN_COLLECTSTATUS ="collectstatus";
    
    /** 列: situationtype 情景类型**/
    public static final String COLUMN_SITUATIONTYPE = "situationtype";
    
    /** 列: offstatus 抵消状态**/
    public static final String COLUMN_OFFSTATUS = "offstatus";

    /** 列: importbatch 采集批次**/
    public static final String COLUMN_IMPORTBATCH = "importbatch";
    
    /** 列: createtime 创建时间**/
    public static final String COLUMN_CREATETIME = "createtime";

    /** 列: createstamp 创建时间（时间戳）**/
    public static final String COLUMN_CREATESTAMP = "createstamp";

    /** 列: summaryid 汇总ID**/
    public static final String COLUMN_SUMMARYID = "summaryid";

    /** 列: sourceformid 来源单据类型**/
    public static final String COLUMN_SOURCEFORMID = "sourceformid";

    /** 列: sourcebillid 来源单据ID**/
    public static final String COLUMN_SOURCEBILLID = "sourcebillid";

    /** 列: execlogid 执行日志ID**/
    public static final String COLUMN_EXECLOGID = "execlogid";

    /** 列: subexeclogid 方案执行log明细ID**/
    public static final String COLUMN_SUBEXECLOGID = "subexeclogid";

    /** 列: execparentbillid **/
    public static final String COLUMN_EXECPARENTBILLID = "execparentbillid";

    /** 列: dimhash 维度HASH Key**/
    public static final String COLUMN_DIMHASH = "dimhash";

    /** 常用字符串常量: t_ 表名前缀**/
    public static final String KEY_PREFIX_TABLE = "t_";
    
    /** 常用字符串常量: pa_ 前缀**/
    public static final String KEY_PREFIX_PA = "pa_";

    /** PA缓存 Key的前缀 **/
    public static final String KEY_PREFIX_PA_CACHE = "PA|";

    /** PA缓存 Key的前缀 : 用于保存某个流程的消息 **/
    public static final String KEY_PREFIX_CACHE_MSG = "PAMSG|";

    /** PA缓存 Key的前缀 : 用于保存某个流程的备注 **/
    public static final String KEY_PREFIX_CACHE_RMK = "PARMK|";

    /** 常用字符串常量: _d 表名后缀**/
    public static final String KEY_SUFFIX_DETAIL = "_d";

    /** 常用字符串常量: 逗号分隔符 **/
    public static final String SEPARATOR = ",";

    /** 属性分隔符: "." **/
    public static final String PROPERTYSEPARATOR = ".";

    /** 辅助属性分隔符: "_" **/
    public static final String ASSTACTSEPARATOR = "_";

    /**
     * The message cache key for a run, for example "PAMSG|" + "123" gives "PAMSG|123". Writers and
     * readers must both build the key here so they match.
     */
    public static String buildMsgCacheKey(String executeLogId){
        return KEY_PREFIX_CACHE_MSG+executeLogId;
    }
    
    /**
     * The remark cache key for a run, for example "PARMK|123". It uses a prefix separate from the
     * message key so the two entries never collide.
     */
    public static String buildRmkCacheKey(String executeLogId){
        return KEY_PREFIX_CACHE_RMK+executeLogId;
    }
}
