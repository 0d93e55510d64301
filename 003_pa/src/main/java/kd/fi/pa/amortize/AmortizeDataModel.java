/*
 * Wraps one amortization document (entity pa_amortizeperiod) and derives from it what an
 * amortization run needs. The constructor reads the header fields. When a model is referenced, it
 * also loads the analysis model to get the detail and summary entity names and the org, period and
 * account dimension numbers. Source and target entry rows are key/value pairs, grouped into
 * logical lines by a sort field. The org and period numbers let the pair methods pick out org and
 * period ids, and the ordinary measure numbers let validateMea compare totals. Ordinary measures
 * and follow-on periods are loaded lazily and kept on the instance.
 */
package kd.fi.pa.amortize;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.helper.PAExecutorHelper;
import kd.fi.pa.model.anamodel.AnalysisModelDimension;
import kd.fi.pa.model.anamodel.AnalysisModelMeasure;
import kd.fi.pa.model.anamodel.AnalysisModelTable;
import kd.fi.pa.model.anamodel.Dimension;
import kd.fi.pa.model.anamodel.Measure;
import kd.fi.pa.utils.DateUtil;

public class AmortizeDataModel implements Serializable {

    private static final long serialVersionUID = -5103430521200405206L;

    private static final Log logger = LogFactory.getLog(AmortizeDataModel.class);

    /**
     * 摊销单数据包：'pa_amortizeperiod'Id
     */
    private final Object id;

    /**
     * 分析体系
     */
    private DynamicObject systemDy;

    /**
     * 分析模型
     */
    private DynamicObject analysisModel;

    /**
     * 明细主实体名称(唯一标识)
     */
    private String entityName_d;

    /**
     * 汇总主实体名称(唯一标识)
     */
    private String entityName_s;
    /**
     * '组织'维度编码
     */
    private String orgNumber = "";
    /**
     * '期间'维度编码
     */
    private String periodNumber = "";
    /**
     * '科目'维度编码
     */
    private String accountNumber;
    /**
     * 摊销方式
     */
    private String amortizedType;
    /**
     * 摊销期间
     */
    private DynamicObject amortizedPeriodDy;
    /**
     * 摊销期间数
     */
    private int amortizedPeriodCount;

    /**
     * 摊销源-填单结果
     */
    private final DynamicObjectCollection sourceEntryDyCol;
    /**
     * 摊销目标-填单结果
     */
    private final DynamicObjectCollection targetEntryDyCol;

    /**
     * 存储分析模型的维度集
     */
    private LinkedHashMap<String,Dimension> dimensionMap = new LinkedHashMap<>();

    /**
     * 普通度量列表
     */
    private List<Measure> ordMeasureList = new ArrayList<>();

    /**
     * 摊销后的期间
     */
    private List<DynamicObject> afterPeriods = new ArrayList<>();



    //-----------------------------------------------------------------------------------------------------------------||
    // ## __init__                                                                                                     ||
    //-----------------------------------------------------------------------------------------------------------------||


    public AmortizeDataModel(DynamicObject amortizeDyn) {
        //参数校验
        if (amortizeDyn == null) {
            // A null document is rejected before anything is read, so every field below is read
            // from a real document.
            throw new KDBizException(ResManager.loadKDString("参数不允许为空", "AmortizeDataModel_0", "fi-pa-business"));
        }
        // The entity type name is compared case-insensitively, and any other bill type is
        // rejected, because the field keys read below are those of pa_amortizeperiod.
        if (!"pa_amortizeperiod".equalsIgnoreCase(amortizeDyn.getDataEntityType().getName())) {
            throw new KDBizException(ResManager.loadKDString("参数：“amortizeDyn”不是摊销单数据包。", "AmortizeDataModel_1", "fi-pa-business"));
        }

        //摊销单主键
        this.id = amortizeDyn.getPkValue();

        //分析体系
        Object systemObj = amortizeDyn.get("system");
        if (Objects.nonNull(systemObj)) {
            this.systemDy = (DynamicObject) systemObj;
        }

        //分析模型
        Object modelObj = amortizeDyn.get("model");
        // Without a model, the entity names and the account number stay null, the org and period
        // numbers stay empty strings and the dimension map stays empty; isModelInit reports this
        // case.
        if (Objects.nonNull(modelObj)) {
            DynamicObject md = (DynamicObject) modelObj;
            // Reloads the full pa_analysismodel record from cache by the reference's primary key;
            // the table, dimension and measure helpers read this loaded record, not the reference.
            this.analysisModel = BusinessDataServiceHelper.loadSingleFromCache(md.getPkValue(), "pa_analysismodel");

            AnalysisModelTable analysisModelTable = new AnalysisModelTable(analysisModel);
            this.entityName_d = analysisModelTable.buildDetailEntityNum();
            this.entityName_s = analysisModelTable.buildSummaryEntityNum();

            AnalysisModelDimension analysisModelDimension = new AnalysisModelDimension(this.analysisModel);
            // These dimension numbers are the keys later matched against s_key and t_key to find
            // the org and period ids in entry rows.
            this.periodNumber = analysisModelDimension.getPeriodDim().getNumber();
            this.orgNumber = analysisModelDimension.getOrgDim().getNumber();
            this.accountNumber =  analysisModelDimension.getAccountDim().getNumber();
            this.dimensionMap = analysisModelDimension.getDimensionMap();
        }

        //摊销方式
        Object amortizedTypeObj = amortizeDyn.get("amortizedtype");
        if (Objects.nonNull(amortizedTypeObj)) {
            this.amortizedType = (String) amortizedTypeObj;
        }

        //摊销期间
        Object amortizedPeriodObj = amortizeDyn.get("amortizedperiod");
        if (Objects.nonNull(amortizedPeriodObj)) {
            this.amortizedPeriodDy = (DynamicObject) amortizedPeriodObj;
        }

        //摊销期间数
        Object amortizedPeriodCountObj = amortizeDyn.get("amortizedperiodcount");
        if (Objects.nonNull(amortizedPeriodCountObj)) {
            // The cast expects the stored value to be an Integer; with no value the count stays 0.
            this.amortizedPeriodCount = (Integer) amortizedPeriodCountObj;
        }

        //摊销源
        this.sourceEntryDyCol = amortizeDyn.getDynamicObjectCollection("sourceentry");
        //摊销目标
        this.targetEntryDyCol = amortizeDyn.getDynamicObjectCollection("targetentry");
    }

    //-----------------------------------------------------------------------------------------------------------------||
    // -- Base                                                                                                         ||
    //-----------------------------------------------------------------------------------------------------------------||

    /**
     * 'id'（主键）
     * @return Object 类型
     */
    public Object getId() {
        return id;
    }

    /**
     * 分析体系
     * @return DynamicObject 类型
     */
    public DynamicObject getSystemDy() {
        return systemDy;
    }

    /**
     * 分析模型
     * @return DynamicObject 类型
     */
    public DynamicObject getAnalysisModel() {
        return analysisModel;
    }

    /**
     * 摊销方式
     * @return String 类型
     */
    public String getAmortizedType() {
        return amortizedType;
    }

    /**
     * 获取组织维度number
     * @return String类型
     */
    public String getOrgNumber() {
        return orgNumber;
    }

    /**
     * 获取期间维度number
     * @return String类型
     */
    public String getPeriodNumber() {
        return periodNumber;
    }

    /**
     * 获取科目维度number
     * @return String类型
     */
    public String getAccountNumber() {
        return accountNumber;
    }

    /**
     * 摊销期间
     * @return DynamicObject 类型
     */
    public DynamicObject getAmortizedPeriodDy() {
        return this.amortizedPeriodDy;
    }

    /**
     * 摊销期间数
     * @return int 类型
     */
    public int getAmortizedPeriodCount() {
        return amortizedPeriodCount;
    }

    /**
     * 明细实体名称
     * @return String 类型
     */
    public String getEntityName_d() {
        return entityName_d;
    }

    /**
     * 汇总实体名称
     * @return String 类型
     */
    public String getEntityName_s() {
        return entityName_s;
    }

    /**
     * 摊销源数据
     * @return DynamicObjectCollection 类型
     */
    public DynamicObjectCollection getSourceEntryDyCol() {
        return sourceEntryDyCol;
    }

    /**
     * 摊销目标数据
     * @return DynamicObjectCollection 类型
     */
    public DynamicObjectCollection getTargetEntryDyCol() {
        return targetEntryDyCol;
    }

    /**
     * 获取维度集数据
     * @return LinkedHashMap格式的数据
     */
    public LinkedHashMap<String, Dimension> getDimListData() {
        return dimensionMap;
    }

    /**
     * 分析模型的普通度量列表（首次调用时加载）
     */
    public List<Measure> getOrdMeasureList() {
        // Loads only while the list is empty and a model exists, so an empty result from the
        // measure helper triggers a new load on every call.
        if (CollectionUtils.isEmpty(this.ordMeasureList) && this.analysisModel != null) {
            AnalysisModelMeasure measureService = new AnalysisModelMeasure(analysisModel);
            this.ordMeasureList = measureService.getOrdMeasureList();
        }
        return this.ordMeasureList;
    }

    //-----------------------------------------------------------------------------------------------------------------||
    // -- Base Expand                                                                                                          ||
    //-----------------------------------------------------------------------------------------------------------------||

   /**
    * 以源数据的期间为基，摊销到未来的期间--比例模式
    */
   public List<Tuple<Long,Long>> getOrgPeriodByRatio() {
       // Builds orgId_periodId strings so the set removes duplicates, then splits each into an
       // (org, period) tuple. Example: source pairs {1_10} and after-period ids 11 and 12 give
       // {1_10, 1_11, 1_12}, so three tuples; if period 10 is also an after-period it is counted
       // once. Result order follows HashSet iteration, not period order.
       List<Tuple<Long,Long>> result = new ArrayList<>(24);

       final Set<String> sourceSet = this.getSourceOrgPeriodPair();
       final Set<String> all = new HashSet<>(sourceSet);
       // Every source pair supplies its org, so each source org gets the future periods.
       for (String orgIdPa : sourceSet) {
           if ( orgIdPa != null && StringUtils.isNotBlank(orgIdPa)) {
               String[] arr = orgIdPa.split("_");
               String orgId = arr[0];
               // getAfterPeriods keeps its first non-empty load, so calling it inside the loop
               // queries only once when periods exist.
               List<DynamicObject> periods = this.getAfterPeriods();
               for (DynamicObject p : periods) {
                   all.add(orgId + "_" + p.getPkValue().toString());
               }
           }
       }

       for (String pair : all) {
           String[] arr = pair.split("_");
           // Both parts must parse as long ids, otherwise Long.valueOf throws
           // NumberFormatException.
           Tuple<Long,Long> t = new Tuple<>(Long.valueOf(arr[0]) ,Long.valueOf(arr[1]));
           result.add(t);
       }

       return result;
   }

 /**
  * 以源数据及目标数据的期间为基，摊销--自定义模式
  */
 public List<Tuple<Long,Long>> getOrgPeriodByCustom() {
     List<Tuple<Long,Long>> result = new ArrayList<>(24);

     // Without target rows no tuples are returned at all, not even the source pairs.
     if (this.targetEntryDyCol == null || this.targetEntryDyCol.isEmpty()) {
         logger.info("[FI-PA] AmortizeDataModel ： targetEntryDyCol is empty ");
         return result;
     }

     final Set<String> sourceSet = this.getSourceOrgPeriodPair();
     final Set<String> combinations = new HashSet<>(sourceSet);

     // Rows sharing a t_sort value form one target line; each row in it holds one dimension number
     // (t_key) and its value (t_value).
     Map<String, List<DynamicObject>> targetEntryMap = targetEntryDyCol.stream().collect(Collectors.groupingBy( dy -> dy.getString("t_sort")));

     for (List<DynamicObject> rowDataList : targetEntryMap.values()) {
         if ( CollectionUtils.isEmpty(rowDataList) ) { continue; }

         String orgId = "";
         String periodId = "";
         for (DynamicObject rowDy : rowDataList) {
             String dimNum = rowDy.getString("t_key"); // 维度编码
             String dimValueStr = rowDy.getString("t_value"); // 维度id 或 value值
             try {
                 // Because of the else-if, a row whose key matches both numbers counts only as
                 // org; within a group the last matching row wins.
                 if (dimNum.equalsIgnoreCase(orgNumber) ) {
                     orgId = dimValueStr;
                 } else if (dimNum.equalsIgnoreCase(periodNumber)) {
                     periodId = dimValueStr;
                 }
             } catch (Exception e) {
                 // Any exception while matching, such as a null t_key, is logged and only that row
                 // is skipped; the rest of the group is still scanned.
                 logger.error("[FI-PA] createCustomObjs error, can not cast type.", e);
             }
         }

         // A target line lacking either an org or a period value adds no pair.
         if ( StringUtils.isNotBlank(orgId) && StringUtils.isNotBlank(periodId)) {
             combinations.add(orgId + "_" + periodId);
         }
     }

     for (String pair : combinations) {
         String[] arr = pair.split("_");
         Tuple<Long,Long> t = new Tuple<>(Long.valueOf(arr[0]) ,Long.valueOf(arr[1]));
         result.add(t);
     }


     return result;
 }

    /**
     * 获取源实体表所有组织_期间组合
     */
    private Set<String> getSourceOrgPeriodPair() {
        final Set<String> pairSet = new HashSet<>();

        // Groups source rows by s_sort so each group is one source line; unlike the target scan,
        // org and period are matched independently, so one row may set both.
        Map<String, List<DynamicObject>> sourceEntryMap = this.sourceEntryDyCol.stream().collect(Collectors.groupingBy( dy -> dy.getString("s_sort")));
        for ( List<DynamicObject> rowDataList : sourceEntryMap.values()) {
            if (rowDataList == null || rowDataList.isEmpty()) { continue;}

            String orgId = "";
            String periodId = "";
            for (DynamicObject rowDy : rowDataList) {
                String dimNum = rowDy.getString("s_key"); // 维度编码
                String dimValueStr = rowDy.getString("s_value"); // 维度id 或 value值
                try {
                    if (dimNum.equalsIgnoreCase(orgNumber) ) {
                        orgId = dimValueStr;
                    }
                    if (dimNum.equalsIgnoreCase(periodNumber)) {
                        periodId = dimValueStr;
                    }

                } catch (Exception e) {
                    logger.error("[FI-PA] createCustomObjs error, can not cast type.", e);
                }
            }

            if ( StringUtils.isNotBlank(orgId) && StringUtils.isNotBlank(periodId)) {
                pairSet.add(orgId + "_" + periodId);
            }
        }

        return pairSet;
    }

    /**
     * 金额验证：摊销前和摊销后的各度量合计需一致，返回不一致的摊销源序号
     */
    public Set<String> validateMea() {
        // Returns the s_sort values of source lines whose per-measure totals differ from the
        // totals of the target rows that point back to them through t_srcsort.
        Set<String> seqSet = new HashSet<>();
        DynamicObjectCollection sourceEntryDyCol = this.getSourceEntryDyCol();
        DynamicObjectCollection targetEntryDyCol = this.getTargetEntryDyCol();
        Map<String, List<DynamicObject>> sourceEntryMap = sourceEntryDyCol.stream().collect(Collectors.groupingBy( dy -> dy.getString("s_sort")));
        Map<String, List<DynamicObject>> targetEntryMap = targetEntryDyCol.stream().collect(Collectors.groupingBy( dy -> dy.getString("t_srcsort")));
        for (Map.Entry< String, List<DynamicObject>> dyn : sourceEntryMap.entrySet()){
            String sort = dyn.getKey();
            List<DynamicObject> value = dyn.getValue();
            Map<String, BigDecimal> sourceMeaSum = getMeaSum(value);
            // A source line with no target rows gets a null sum and is skipped, so it is never
            // reported.
            Map<String, BigDecimal> targetMeaSum = getMeaSum(targetEntryMap.get(sort));
            if (sourceMeaSum == null || targetMeaSum == null){
                continue;
            }
            for (Map.Entry<String, BigDecimal> entry : sourceMeaSum.entrySet()) {
                String key = entry.getKey();
                BigDecimal sourceSum = entry.getValue();
                BigDecimal targetSum = targetMeaSum.get(key);
                if (sourceSum.compareTo(targetSum) != 0){
                    seqSet.add(sort);
                }
            }
        }
        return seqSet;
    }

    /**
     * 计算度量总和
     */
    private Map<String, BigDecimal> getMeaSum(List<DynamicObject> entryDyCol){
        // Null marks an empty row list; validateMea relies on it to skip the comparison.
        if (CollectionUtils.isEmpty(entryDyCol)){
            return  null;
        }
        // Every ordinary measure starts at zero, so a measure absent from the rows still compares
        // as 0.
        Map<String, BigDecimal> result = new HashMap<>(getOrdMeasureList().size());
        for (Measure mea : getOrdMeasureList()) {
            String meaNumber = mea.getNumber();
            result.put(meaNumber,BigDecimal.valueOf(0));
        }
        for (DynamicObject obj : entryDyCol) {
            // The t_key/t_value properties are tried first and s_key/s_value are the fallback, so
            // the same routine sums both target and source rows.
            IDataEntityProperty keyProp = obj.getDataEntityType().getProperties().get("t_key");
            if( keyProp == null){
                keyProp = obj.getDataEntityType().getProperties().get("s_key");
            }
            IDataEntityProperty valueProp = obj.getDataEntityType().getProperties().get("t_value");
            if( valueProp == null){
                valueProp = obj.getDataEntityType().getProperties().get("s_value");
            }

            if (keyProp != null  && valueProp != null ){
                String fieldKey = (String)keyProp.getValue(obj); // 维度编码
                Object fieldValue = valueProp.getValue(obj);
                // Only rows whose key is an ordinary measure number and whose value is non-empty
                // are summed, so dimension rows are ignored. The value is expected as a numeric
                // string for new BigDecimal.
                if ( !ObjectUtils.isEmpty(fieldValue) && result.containsKey(fieldKey)) {
                    BigDecimal bd = new BigDecimal((String) fieldValue);
                    result.computeIfPresent(fieldKey, (k, sm) -> sm.add(bd));
                }
            }
        }

        return result;
    }
    /**
     * 获取后续期间，根据摊销期间和摊销期间数
     * @return 后续期间的集合
     */
    public List<DynamicObject> getAfterPeriods() {
        // Queried only while the kept list is empty, so an empty query result is retried on the
        // next call.
        if(this.afterPeriods == null || this.afterPeriods.isEmpty() ){
            //1. 查询条件
            QFilter periodTypeFilter = PAExecutorHelper.getBaseQFilter(this.analysisModel,DimensionNecessityEnum.PERIOD.getCode());
            Date beginDate = amortizedPeriodDy.getDate("begindate");
            Date nextDate = DateUtil.getNextMonth(beginDate,amortizedPeriodCount);
            // Keeps periods starting at or after the amortized period's begin date and before the
            // date DateUtil.getNextMonth returns for the period count, so the amortized period
            // itself is included.
            QFilter beginFilter = new QFilter("begindate", ">=", beginDate).and("begindate", "<", nextDate);
            // Only periods whose isadjustperiod is 0 count among the amortization periods.
            QFilter adjustFilter = new QFilter("isadjustperiod", "=", "0");
            //2. 期间基础数据查询
            Map<Object, DynamicObject> periodDyMap = BusinessDataServiceHelper.loadFromCache("bd_period", "id", new QFilter[]{periodTypeFilter, beginFilter, adjustFilter});
            //期间基础数据详情
            this.afterPeriods = new ArrayList<>(periodDyMap.values());
        }

        return this.afterPeriods;
    }


    /**
     * 模型是否初始化
     * @return boolean
     */
    public boolean isModelInit(){
        // True only when the document referenced a model; otherwise the model-derived fields hold
        // their defaults.
        return this.analysisModel != null;
    }

}
