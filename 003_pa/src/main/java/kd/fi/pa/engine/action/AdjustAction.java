/*
 * Applies a data-adjustment bill to an analysis model. The bill's before and after field rows are
 * regrouped into new model detail records: before records get chosen measures negated and a
 * reverse-adjustment status, and after records get an adjustment status. Earlier execution logs
 * that produced records from the same source ids are then looked up. If any exist and no
 * confirmation is cached, a pending mark is cached and the run stops. A run that finds the
 * confirmed mark writes those logs off first, then saves the records, detail logs, bill status and
 * summary in one new transaction, resetting the bill to status 0 on failure.
 */
package kd.fi.pa.engine.action;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.pa.common.cache.DistributeCache;
import kd.fi.pa.common.cache.IDataCacheModule;
import kd.fi.pa.dataAdjust.PADataAdjustDataUtil;
import kd.fi.pa.dataadjust.DataAdjustEntryConstant;
import kd.fi.pa.dto.AdExecDetailLogDTO;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.engine.bussinesslog.ExecutorLog;
import kd.fi.pa.engine.exception.PABusinessErrorCodeBox;
import kd.fi.pa.engine.exception.PABusinessException;
import kd.fi.pa.engine.model.AdjustRule;
import kd.fi.pa.engine.model.IRule;
import kd.fi.pa.engine.service.EngineServiceFactory;
import kd.fi.pa.engine.service.ExecuteEngineService;
import kd.fi.pa.enums.DataStatusEnum;
import kd.fi.pa.enums.ExecutionModeEnum;
import kd.fi.pa.enums.ExecutionTypeEnum;
import kd.fi.pa.enums.WriteOffTypeEnum;
import kd.fi.pa.handle.IDataSummaryHandler;
import kd.fi.pa.helper.PAAnalysisModelHelper;
import kd.fi.pa.helper.PALogHelper;
import kd.fi.pa.model.anamodel.AnalysisModelTable;
import kd.fi.pa.utils.AnalysisModelHashUtil;
import kd.fi.pa.utils.ExecutionLogUtil;

/**
 * 调整单执行逻辑节点
 */
public class AdjustAction implements IPaAction {

    /**
     * 分布式缓存，使用PA的缓存
     */
    private static final DistributeCache DISTRIBUTE_CACHE = DistributeCache.getCache(IDataCacheModule.PA);

    /**
     * 冲销校验确认的缓存key
     */
    private static final String cacheKeyPrefix = "adjustConfirm_";

    private static final Log logger = LogFactory.getLog(AdjustAction.class);

    /**
     * 获取指定key的调整前/后字段值集合
     * @param beforeEntryDatas 调整前/后数据
     * @param fieldValueKey 指定key
     * @param distinct 是否去重
     * @return 字段值集合
     * @throws ParseException 字符转日期失败
     */
    private List<Object> getFieldValueCollByFieldKey(DynamicObject[] beforeEntryDatas, String fieldValueKey, boolean distinct) throws ParseException {
        Collection<Object> fieldValues;
        // The distinct flag picks a HashSet, which drops repeated values and loses row order, or
        // an ArrayList, which keeps every value in row order; half the row count is only the
        // starting capacity.
        if(distinct){
            fieldValues = new HashSet<>(beforeEntryDatas.length/2);
        }else{
            fieldValues = new ArrayList<>(beforeEntryDatas.length/2);
        }
        for (DynamicObject beforeEntryData : beforeEntryDatas) {
            String fieldKey = beforeEntryData.getString("fieldkey");
            // A row whose fieldkey equals the requested key adds its stored text restored to a
            // typed value by fieldtype. Any other row adds its own property of that name, when its
            // type has one.
            if(fieldKey.equals(fieldValueKey)){
                String fieldType = beforeEntryData.getString("fieldtype");
                String fieldValue = beforeEntryData.getString("fieldvalue");
                fieldValues.add(PADataAdjustDataUtil.restordValue(fieldType,fieldValue));
            }else{
                DataEntityPropertyCollection properties = beforeEntryData.getDynamicObjectType().getProperties();
                if(properties.containsKey(fieldValueKey)){
                    fieldValues.add(beforeEntryData.get(fieldValueKey));
                }
            }
        }
        // Copied into a list because callers take its size and index into it; for the distinct
        // case the order is the set's iteration order.
        return new ArrayList<>(fieldValues);
    }

    /**
     * 生成调整后的分析模型单据体的数据
     * @param adjustDyo 主表数据
     * @param log 执行日志
     * @return 源数据id集合及需要保存的分析模型单据体数据
     */
    private Map<String, Object> createAnalysisModelData(DynamicObject adjustDyo, ExecutorLog log) throws Exception{

        Long adjustBillId = (Long) adjustDyo.getPkValue();

        //加载分析模型
        DynamicObject anaModel = adjustDyo.getDynamicObject("analysismodel");
        // Reloads the full model by key from the cached pa_analysismodel records, and that loaded
        // object is what the row-building overload receives.
        anaModel = BusinessDataServiceHelper.loadSingleFromCache(anaModel.getPkValue(), "pa_analysismodel");

        Map<String, Object> subEntryDatas = this.getSubEntryDatas(adjustBillId); //获取调整前/后的单据体数据封装到map中

        //创建分析模型对应的单据体对象集合(调整只生成两种状态数据：调整前和调整后)
        List<AdExecDetailLogDTO> adExecDetails = new ArrayList<>();
        // This overload fills adExecDetails as a side effect, one entry per record it returns.
        List<DynamicObject> saveDataList = this.createAnalysisModelData(subEntryDatas, anaModel, log, adExecDetails);

        // The three keys are read back by execute: source ids for the log lookup, records to save,
        // and detail logs to persist.
        Map<String, Object> map = new HashMap<>(3);
        map.put("sourceDataIdSet", subEntryDatas.get("sourceDataIdSet"));
        map.put("saveDataList", saveDataList);
        map.put("adExecDetails", adExecDetails);
        return map;
    }

    /**
     * 获取调整前/后的单据体数据封装到map中
     * @param adjustBillId 调整单据id
     * @return 完成数据封装的map数据
     */
    private Map<String, Object> getSubEntryDatas(Long adjustBillId) throws ParseException {
        // The upgrade helper may already return the before/after data; only an empty map triggers
        // the direct queries below.
        Map<String, Object> subEntryDatas = PADataAdjustDataUtil.upgrade(adjustBillId); //获取调整前/后的单据体数据封装到map中

        if(subEntryDatas.isEmpty()){
            //直接查询调整前/后分录数据封装Map
            String fields = DataAdjustEntryConstant.getAllFields();
            QFilter[] qFilters = {new QFilter("billid", "=", adjustBillId)};
            // Rows are ordered by detailid so all field rows of one record are adjacent, which the
            // fixed-size slicing when records are built relies on.
            DynamicObject[] beforeEntryDatas = BusinessDataServiceHelper.load("pa_dataadjust_before", fields, qFilters, "detailid");
            List<Object> sourceDataIdSet = this.getFieldValueCollByFieldKey(beforeEntryDatas, "originid",false);
            subEntryDatas.put("sourceDataIdSet", sourceDataIdSet);
            // The before-side record count is the number of source ids collected with duplicates
            // kept, and those ids also drive the log lookup in execute.
            subEntryDatas.put("beforeadjustentrysize", sourceDataIdSet.size());
            subEntryDatas.put("beforeadjustentry", Arrays.stream(beforeEntryDatas).collect(Collectors.toList()));

            DynamicObject[] afterEntryDatas = BusinessDataServiceHelper.load("pa_dataadjust_after", fields, qFilters, "detailid");
            // The after side counts records as distinct detailid values, hence the distinct flag;
            // e.g. 12 rows over detail ids 7, 8 and 9 give a size of 3.
            List<Object> changeOrAddIdSet = this.getFieldValueCollByFieldKey(afterEntryDatas, "detailid", true);
            subEntryDatas.put("afteradjustentrysize", changeOrAddIdSet.size());
            subEntryDatas.put("afteradjustentry", Arrays.stream(afterEntryDatas).collect(Collectors.toList()));

        }
        return subEntryDatas;
    }

    /**
     * 创建分析模型对应的单据体对象集合
     * @param subEntryDatas 调整单单据体数据(调整前/后集合数据)
     * @param anaModel 分析模型
     * @param log 执行日志
     * @param adExecDetails 收集每条生成数据的调整执行明细（来源为其所在的调整单汇总行，同一卡片的调整前/后数据共用）
     * @return 装入调整前/后数据的分析模型单据体对象集合
     * @throws Exception 封装数据过程中的异常信息，包含调整前、调整后原行数据缺失问题，字段赋值问题
     */
    private List<DynamicObject> createAnalysisModelData(Map<String, Object> subEntryDatas, DynamicObject anaModel, ExecutorLog log, List<AdExecDetailLogDTO> adExecDetails) throws Exception {
        List<DynamicObject> saveDataList = new ArrayList<>();
        AnalysisModelTable analysisModelTable = new AnalysisModelTable(anaModel.getLong("id"));
        String detailModelEntityNumber = analysisModelTable.buildDetailEntityNum(); //获取分析模型单据体实体编码名称
        // 调整前数据需要取反的度量字段
        List<String> oriMeasureNums = PAAnalysisModelHelper.queryModelDimMeasureNums(anaModel,false,true,false);
        // 获取动态模型的散列维度的字段（多字段分组）
        List<String> modelHashDimensionNumberList = AnalysisModelHashUtil.queryModelHashDimension(anaModel);
        // 维度散列开关判断
        boolean detailContainsDimHash = AnalysisModelHashUtil.isModelContainsDimHash(detailModelEntityNumber);

        // Each pair names a map key such as beforeadjustentry and the suffix used to match its
        // field keys; the size key is that name plus "size", as stored by getSubEntryDatas.
        for (Map.Entry<String,String> entry : PADataAdjustDataUtil.RelOfEntryKeyAndSuffix.entrySet()) {
            String entryKey = entry.getKey(); //调整前/调整后-map里的key
            String suffix = entry.getValue(); //调整前/调整后-词条的后缀

            int entrySize = (int) subEntryDatas.get(entryKey + "size"); //调整前/调整后-单据体数组的大小

            // Skipping an empty side also keeps the batch division below from dividing by zero.
            if(entrySize == 0){
                continue;
            }
            List<DynamicObject> entryDatas = (List<DynamicObject>) subEntryDatas.get(entryKey);

            // Allocates one primary key per record for the detail entity in a single call.
            long[] ids = DB.genLongIds(detailModelEntityNumber, entrySize);

            int idx = 0;   // 游标
            // Integer division of rows by records; e.g. 12 field rows for 3 records gives 4 rows
            // per record.
            final int batch = entryDatas.size() / entrySize;  // 每条明细对应的字段行数
            // Maps each bill field key to the model field it fills for this side.
            Map<String, String> matchers = PADataAdjustDataUtil.entryFieldMatchers(suffix, anaModel);

            for(int i=0;i<entrySize; i++){
                DynamicObject newDyo = BusinessDataServiceHelper.newDynamicObject(detailModelEntityNumber); // 创建一个新的单据体对象
                newDyo.set("id", ids[idx++]);

                long detailId = 0;
                // Record i takes the slice [i*batch, (i+1)*batch); with batch 4, record 1 reads
                // rows 4 to 7.
                for(int j=i*batch;j<batch*(i+1); j++){
                    DynamicObject subRowFieldData = entryDatas.get(j);// 获取调整前/后对应到每一行的每个字段的数据，即每一行的每个字段数据
                    long curDetailId = subRowFieldData.getLong("detailid");
                    // Zero marks the expected detail id as not yet set, so the first row of the
                    // slice fixes it.
                    if(detailId == 0){
                        detailId = curDetailId;
                    }
                    // A different detail id inside a slice means a record is short of field rows
                    // and the slice runs into the next record; the exception is caught in execute,
                    // which resets the bill.
                    if(curDetailId != detailId){
                        //数据错误
                        logger.info(String.format("AdjustAction>>>dirty data:[entryKey:{%s},fid:{%s},detailId:{%s},curDetailId:{%s}]",entryKey,subRowFieldData.getPkValue().toString(),detailId,curDetailId));
                        throw new KDBizException(ResManager.loadKDString("疑似出现脏数据导致数据列缺失，请联系系统管理员。","AdjustAction_1","fi-pa-business",new Object[0]));
                    }
                    String fieldkey = subRowFieldData.getString("fieldkey");
                    Object originValue = PADataAdjustDataUtil.restordValue(subRowFieldData.getString("fieldtype"),subRowFieldData.getString("fieldvalue"));
                    // 调整前数据的原事务ID写入父事务ID字段
                    if( "beforeadjustentry".equals(entryKey)
                        && "originid".equals(fieldkey)){
                        newDyo.set("execparentbillid", originValue);
                    }else{
                        String modelFieldKey = matchers.get(fieldkey); //分析模型对应的调整单单据体指标字段（fieldkey）
                        // 调整前取反，调整后不变
                        if("beforeadjustentry".equals(entryKey) && oriMeasureNums.contains(modelFieldKey)){
                            newDyo.set(modelFieldKey, BigDecimal.ZERO.subtract((BigDecimal) originValue));
                        }else{
                            newDyo.set(modelFieldKey, originValue);
                        }

                    }
                }
                // 设置数据状态、执行日志id、子执行日志id、抵消状态等固定字段，模型启用维度散列时计算dimhash
                if(detailContainsDimHash){
                    setAnalysisModelDataFixValue(entryKey, modelHashDimensionNumberList,newDyo, log);
                }else{
                    setAnalysisModelDataFixValue(entryKey, null,newDyo, log);
                }
                saveDataList.add(newDyo);
                // Links the bill row id of the slice's first row to the new record id under the
                // current log and rule-execution log.
                adExecDetails.add(new AdExecDetailLogDTO(null, log.getLogId(), log.getRuleExecutionLogId(), entryDatas.get(i*batch).getLong("entryid"), newDyo.getLong("id")));
            }
        }
        return saveDataList;
    }

    /**
     * 设置需插入的分析模型数据的特殊固定值
     * @param entryKey 调整前/调整后
     * @param modelHashDimensionNumberList 动态模型配置的散列维度编码列表
     * @param newDyo 新产生的分析模型数据单据体对象（一行定义的字段数据）
     * @param log 执行日志
     */
    private void setAnalysisModelDataFixValue(String entryKey, List<String> modelHashDimensionNumberList, DynamicObject newDyo, ExecutorLog log) {
        // 如果是调整前数据
        if("beforeadjustentry".equals(entryKey)){
            // The status distinguishes the negated before record from the after record; every
            // other fixed flag starts at 0.
            newDyo.set("datastatus", DataStatusEnum.OFF_ADJUST.getLongCode());   // 数据状态-反向调整冲销数据
        }else{
            newDyo.set("datastatus", DataStatusEnum.ADJUST.getLongCode());   // 数据状态- 调整数据
        }
        newDyo.set("execlogid", log.getLogId());
        newDyo.set("subexeclogid", log.getRuleExecutionLogId());
        newDyo.set("offstatus", 0);
        newDyo.set("collectstatus", 0);
        newDyo.set("operationstatus", 0);
        newDyo.set("situationtype", 0);
        newDyo.set("del", 0);
        // One Date feeds both fields so the timestamp and the time value agree exactly.
        Date now = new Date();
        newDyo.set("createtime", now); //创建时间
        newDyo.set("createstamp", now.getTime()); //创建时间戳

        // The hash is computed last, after all dimension fields have been set on the record,
        // because it reads them from newDyo.
        if(modelHashDimensionNumberList!=null){
            // 更新维度散列
            newDyo.set("dimhash", AnalysisModelHashUtil.calculateDimHash(newDyo,modelHashDimensionNumberList));
        }
    }

    /**
     * 执行调整操作
     * @param rule 调整规则
     * @param log 执行日志
     */
    @Override
    public void execute(IRule rule, ExecutorLog log) {
        // The cast requires the rule passed in to be an AdjustRule.
        AdjustRule adjustRule = (AdjustRule) rule;

        Long adjustId = adjustRule.getId();   //获取主键 (调整单据)
        DynamicObject adjustDyo = BusinessDataServiceHelper.loadSingle(adjustId, "pa_dataadjust");
        logger.info(String.format("[FI-PA] Start the adjust task: adjustId:{%s}, adjustBillNo:{%s}", adjustId, adjustDyo.getString("billno")));
        //step 0.1: 获取需要调整的分析模型数据
        Map<String, Object> analysisModelData;
        // Any failure while building records resets adjuststatus to 0, stores a message capped at
        // 255 characters, saves the bill and rethrows; nothing has been written to the model yet
        // at that point.
        try{
             analysisModelData = this.createAnalysisModelData(adjustDyo, log);
        }catch (Exception e){
            adjustDyo.set("adjuststatus","0"); //更新字段-重置为初始状态（0 - 未执行）
            String msg = String.format("[FI-PA] AdjustAction occur an error: adjustDyo:{%s},  msg:{%s}", adjustDyo.getString("billno"), e);
            logger.error(msg, e);
            String errMsg = ResManager.loadKDString("执行出错，具体原因请在monitor平台中搜索“[FI-PA]AdjustAction occur an error”查看。","AdjustAction_0","fi-pa-business",new Object[0]);
            adjustDyo.set("faildesc", errMsg.length() > 255 ? errMsg.substring(0, 255):errMsg);
            SaveServiceHelper.update(adjustDyo);
            throw new PABusinessException(PABusinessErrorCodeBox.BUSINESS, e);
        }
        // Holds the origin ids collected from before rows, used to find model records produced
        // earlier from the same sources.
        List<Long> sourceDataIdSet = (List<Long>) analysisModelData.get("sourceDataIdSet");
        List<DynamicObject> saveDataList = (List<DynamicObject>) analysisModelData.get("saveDataList");

        //step 0.2: 查对应执行日志 (使用到的几个规则的执行日志id和分录规则id...)
        DynamicObject anaModel = adjustDyo.getDynamicObject("analysismodel");
        AnalysisModelTable analysisModelTable = new AnalysisModelTable(anaModel.getLong("id"));
        String detailEntityNum = analysisModelTable.buildDetailEntityNum(); //获取分析模型单据体实体编码名称
        // Records whose parent id is one of the source ids reveal which rule-execution logs
        // produced them; the set removes repeated log ids.
        QFilter sourceIdFilter = new QFilter("execparentbillid", "in", sourceDataIdSet); //根据父事务ID获取
        DynamicObjectCollection execCol = QueryServiceHelper.query(detailEntityNum, "subexeclogid", sourceIdFilter.toArray());
        Set<Long> subExecLogIdSet = new HashSet<>(execCol.size());
        for(DynamicObject dyo : execCol){
            subExecLogIdSet.add(dyo.getLong("subexeclogid"));
        }

        //step 0.2.1: 依据时间点 筛选出有效的执行日志
        Date curTime = new Date(); //当前时间
        Date createTime = adjustDyo.getDate("createtime"); //调整单据创建时间
        Date auditTime = adjustDyo.getDate("auditdate"); //调整单据审核时间
        //匹配生成的冲销时间段为：[创建时间，当前时间]，调整的冲销时间段为：[创建时间，单据审核时间]
        QFilter timeFilterAd = new QFilter("execution_time", ">=", createTime).and("execution_time", "<=", curTime).and("execution_status", "=", "2");
        QFilter timeFilterRule = new QFilter("execution_time", ">=", createTime).and("execution_time", "<=", auditTime).and("execution_status", "=", "2");
        // 1、依据范围执行日志id筛选得到 匹配生成的适配最新执行日志id，语义为“execution_logpk”
        DynamicObjectCollection adExecLogCol = QueryServiceHelper.query("pa_adexeclog", "execution_logpk,ad_pk",
                new QFilter("id", "in", subExecLogIdSet).and(timeFilterAd).toArray(), "execution_time desc");
        // 2、依据范围执行日志id筛选得到 手工生成的适配最新指标执行日志id，语义为“execution_logpk”
        DynamicObjectCollection ruleExecLogCol = QueryServiceHelper.query("pa_ruleexeclog", "execution_logpk,rule_pk",
                new QFilter("id", "in", subExecLogIdSet).and(timeFilterRule).toArray(), "execution_time desc");

        //step 0.3: 查缓存 (key：调整单id)
        String validateMark = DISTRIBUTE_CACHE.get(cacheKeyPrefix + adjustId);
        // The first run with logs to write off stores confirmMark and returns; only a cached
        // yesMark under the same key lets the write-offs and save go ahead.
        if("yesMark".equals(validateMark)){
            //有确认记录
            DISTRIBUTE_CACHE.remove(cacheKeyPrefix+adjustId);
            //逐个执行冲销
            for (DynamicObject dyo: adExecLogCol) {
                // Each matched adjustment log gets its own manual write-off run of type
                // SINGLE_ADJUST, pointing at its execution log and adjustment key, without taking
                // a lock.
                ExecutionLogDTO executionLog = ExecutionLogUtil.buildLogDTO(adjustDyo, ExecutionTypeEnum.MANUAL.getCode(), null, ExecutionModeEnum.writeOff);
                executionLog.setCurrentRowBusinessRuleId(dyo.getLong("ad_pk"));
                executionLog.setEditLogId(dyo.getLong("execution_logpk"));
                executionLog.setWriteOffType(WriteOffTypeEnum.SINGLE_ADJUST.getCode());
                executionLog.setNeedLock(Boolean.FALSE);
                ExecuteEngineService executeEngineService = (ExecuteEngineService) EngineServiceFactory.getExecuteEngineService();
                executeEngineService.work(executionLog);
            }
            // Rule logs are resolved in three hops: execution log to recorded rule_pk values,
            // business rule to execution logs via the log entries, then each rule's step entries
            // are checked against those values.
            if(!ruleExecLogCol.isEmpty()){
                int ruleExecCnt = ruleExecLogCol.size();
                Set<Object> idSet = new HashSet<>(ruleExecCnt);
                Map<Object, Set<Object>> logStepMap = new HashMap<>(ruleExecCnt); //<执行日志id,{业务规则id}>
                for(DynamicObject dyo : ruleExecLogCol){
                    Object logId = dyo.get("execution_logpk");
                    Set<Object> stepSet = logStepMap.computeIfAbsent(logId, k -> new HashSet<>(ruleExecCnt));
                    stepSet.add(dyo.get("rule_pk"));
                    idSet.add(logId);
                }
                Map<Object, DynamicObject> executionLogMap = BusinessDataServiceHelper.loadFromCache(idSet.toArray(), "pa_executionlog"); //获取执行日志
                int logCnt = executionLogMap.size();
                Map<Object, Set<Object>> ruleLogMap = new HashMap<>(logCnt); //<业务规则id,{执行日志id}>
                // The id set is reused to gather business rule ids for the next cached load.
                idSet.clear();
                for(DynamicObject dyo : executionLogMap.values()){
                    for(DynamicObject ent : dyo.getDynamicObjectCollection("entryentity")){
                        Object ruleId = ent.get("entry_businessrule_id");
                        Set<Object> logSet = ruleLogMap.computeIfAbsent(ruleId, k -> new HashSet<>(logCnt));
                        logSet.add(dyo.get("id"));
                        idSet.add(ruleId);
                    }
                }
                Map<Object, DynamicObject> businessRuleMap = BusinessDataServiceHelper.loadFromCache(idSet.toArray(), "pa_businessrule"); //获取业务规则
                for(DynamicObject dyo : businessRuleMap.values()){
                    Object ruleId = dyo.get("id");
                    Set<Object> logSet = ruleLogMap.get(ruleId);
                    // For each execution log that ran this rule, the recorded rule_pk values are
                    // compared with the models referenced in the rule's steps.
                    for(Object logId : logSet){
                        Set<Object> stepSet = logStepMap.get(logId);
                        for(DynamicObject ent : dyo.getDynamicObjectCollection("stepentry")){
                            // A match on a derivation, share or generate model in any step
                            // triggers a SINGLE_RULE write-off for that rule and log.
                            if(stepSet.contains(ent.get("cardderivationmodel_id")) || stepSet.contains(ent.get("cardsharemodel_id")) || stepSet.contains(ent.get("cardgeneratemodel_id"))){
                                ExecutionLogDTO executionLog = ExecutionLogUtil.buildLogDTO(adjustDyo, ExecutionTypeEnum.MANUAL.getCode(), null, ExecutionModeEnum.writeOff);
                                executionLog.setCurrentRowBusinessRuleId(Long.parseLong(ruleId.toString()));
                                executionLog.setEditLogId(Long.parseLong(logId.toString()));
                                executionLog.setWriteOffType(WriteOffTypeEnum.SINGLE_RULE.getCode());
                                executionLog.setNeedLock(Boolean.FALSE);
                                ExecuteEngineService executeEngineService = (ExecuteEngineService) EngineServiceFactory.getExecuteEngineService();
                                executeEngineService.work(executionLog);
                                // The break limits each rule and log pair to one write-off even
                                // when several steps match.
                                break;
                            }
                        }
                    }
                }
            }
        }else{
            //无确认记录 需要看看是否为空，为空则执行下一步操作
            if(adExecLogCol.isEmpty() && ruleExecLogCol.isEmpty()){
                //需要执行下面的保存操作
            }else{
                //需要二次确认：记录待确认标记后返回
                DISTRIBUTE_CACHE.put("adjustConfirm_"+adjustId, "confirmMark");
                return;
            }
        }
        logger.info(String.format("[FI-PA] AdjustDyo billno:{%s}",adjustDyo.getString("billno")));

        //底层数据更新事务保护
        Exception err = null;
        // Records, detail logs, bill status and summary update share one new transaction; the
        // inner catch marks it for rollback and rethrows to the outer catch, which logs and
        // rethrows.
        try(TXHandle txHandle = TX.requiresNew()){
            try{
                SaveServiceHelper.save(saveDataList.toArray(new DynamicObject[0]));
                // Persists the adjustment execution details built alongside the records, inside
                // the same transaction.
                PALogHelper.createAdExecDetailLogs((List<AdExecDetailLogDTO>) analysisModelData.get("adExecDetails"));
                // Status 2 and a cleared failure message are written only when the save succeeds.
                adjustDyo.set("adjuststatus","2"); //更新字段 （2- 已生效）
                adjustDyo.set("faildesc",null); //更新字段
                SaveServiceHelper.update(adjustDyo);
                //更新汇总数据
                IDataSummaryHandler.getInstance().summary(saveDataList, anaModel.getLong("id"));
            }catch(Exception e){
                err = e;
                txHandle.markRollback();
                throw e;
            }
        }catch(Exception e){
            err = e;
            logger.error(String.format("[FI-PA] AdjustAction occur an error: adjustDyo:{%s},  msg:{%s}", adjustDyo.getString("billno"), e.getMessage()), e);
            throw e;
        }finally{
            // Because try-with-resources closes the transaction before finally runs, this status
            // reset to 0 is saved outside the rolled-back work.
            if(err!=null){
                adjustDyo.set("adjuststatus","0"); //更新字段-重置为初始状态（0 - 未执行）
                String errMsg = ResManager.loadKDString("执行出错，具体原因请在monitor平台中搜索“[FI-PA]AdjustAction occur an error”查看。","AdjustAction_0","fi-pa-business",new Object[0]);
                // The failure message is capped at 255 characters before it is stored.
                adjustDyo.set("faildesc", errMsg.length() > 255 ? errMsg.substring(0, 255):errMsg);
                SaveServiceHelper.update(adjustDyo);
            }
        }
    }
}
