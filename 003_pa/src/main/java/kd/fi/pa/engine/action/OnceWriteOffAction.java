/*
 * Reverses, in one pass, the detail rows that one rule execution wrote into an analysis model's
 * detail table. execute resolves the model through either an adjustment record or a business rule
 * and reads the detail rows tagged with the execution log. It refuses to go on if any row is
 * already reversed, and for most types also pulls in linked adjustment results. updateAndSaveDate
 * builds and saves the reversing rows and originals, then re-summarises only the new reversal
 * rows. Every failure writes the same message to the log's remark and levitation fields before
 * throwing PABusinessException.
 */
package kd.fi.pa.engine.action;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.pa.dto.ModelTableSummaryDetailMappingDTO;
import kd.fi.pa.engine.bussinesslog.ExecutorLog;
import kd.fi.pa.engine.exception.PABusinessErrorCodeBox;
import kd.fi.pa.engine.exception.PABusinessException;
import kd.fi.pa.engine.model.IRule;
import kd.fi.pa.engine.model.OnceWriteOffRule;
import kd.fi.pa.enums.WriteOffTypeEnum;
import kd.fi.pa.handle.IDataSummaryHandler;
import kd.fi.pa.helper.PAExecutorHelper;
import kd.fi.pa.helper.PARuleHelper;
import kd.fi.pa.helper.PATableDataHelper;
import kd.fi.pa.model.anamodel.AnalysisModelTable;

/**
 * Stateless apart from the static logger, so one instance can run many rules; the rule passed in
 * must be a OnceWriteOffRule or the cast fails.
 */
public class OnceWriteOffAction implements IPaAction {
    private static final Log logger = LogFactory.getLog(OnceWriteOffAction.class);

    @Override
    public void execute(IRule rule, ExecutorLog executorLog) {
        logger.info("[FI-PA] OnceWriteOffAction begin");
        OnceWriteOffRule onceWriteOffRule = (OnceWriteOffRule) rule;
        Long id = onceWriteOffRule.getId();
        char writeOffType = onceWriteOffRule.getWriteOffType();
        logger.info(String.format("FI-PA] WriteOffType : %c, id : %d", writeOffType, id));
        long analysisModelId;
        // The single-adjust type keys the rule id to an adjustment record, and every other type
        // keys it to a business rule; both branches only need the analysis model id.
        if( WriteOffTypeEnum.SINGLE_ADJUST.getCode() == writeOffType){
            DynamicObject adjustDyo = BusinessDataServiceHelper.loadSingleFromCache(id,"pa_dataadjust");
            if(Objects.isNull(adjustDyo)){
                String msg = ResManager.loadKDString("未找到对应的调整单", "OnceWriteOffAction_0", "fi-pa-business", new Object[0]);
                executorLog.setRemarkInfo(msg);
                executorLog.setLevitationMessage(msg);
                logger.error("FI-PA] OnceWriteOff error! msg=%s", msg);
                throw new PABusinessException(PABusinessErrorCodeBox.BUSINESS, msg);
            }
            analysisModelId = adjustDyo.getLong("analysismodel_id");
        }else {
            DynamicObject businessRule = BusinessDataServiceHelper.loadSingleFromCache(id,"pa_businessrule");
            if(Objects.isNull(businessRule)){
                String msg = ResManager.loadKDString("未找到对应的业务规则", "OnceWriteOffAction_1", "fi-pa-business", new Object[0]);
                executorLog.setRemarkInfo(msg);
                executorLog.setLevitationMessage(msg);
                logger.error("FI-PA] OnceWriteOff error! msg=%s", msg);
                throw new PABusinessException(PABusinessErrorCodeBox.BUSINESS, msg);
            }
            analysisModelId = businessRule.getLong("analysismodel_id");
        }
        DynamicObject analysisModel = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");
        AnalysisModelTable analysisModelTable = new AnalysisModelTable(analysisModel);
        String detailModelEntityNumber = analysisModelTable.buildDetailEntityNum();
        Long executionLogId = onceWriteOffRule.getExecutorLogId();
        logger.info("[FI-PA] ExecutionLogId=%s", executionLogId);
        // An empty result leaves the filter on the execution log alone, so every detail row of
        // that run is reversed; a non-empty one narrows it to the listed rule sub-logs.
        Set<Long> subExecLogIds  = whetherBusinessPlan(writeOffType, id, executionLogId);
        logger.info("[FI-PA] Longs=%s", subExecLogIds.toString());
        QFilter filter = new QFilter("execlogid", "=", executionLogId);
        if (!CollectionUtils.isEmpty(subExecLogIds)) {
            filter.and("subexeclogid", "in", subExecLogIds);
        }
        String queryField = "id,execparentbillid";
        logger.info("[FI-PA] QueryField=%s, filter=%s", queryField,filter.toString());
        DynamicObjectCollection objectCollection = QueryServiceHelper.query(detailModelEntityNumber,
                queryField,
                filter.toArray());
        if(objectCollection.isEmpty()){
            String msg = ResManager.loadKDString("执行日志中未记录明细数据。", "OnceWriteOffAction_2", "fi-pa-business", new Object[0]);
            executorLog.setRemarkInfo(msg);
            executorLog.setLevitationMessage(msg);
            logger.error("FI-PA] OnceWriteOff error! msg=%s", msg);
            throw new PABusinessException(PABusinessErrorCodeBox.BUSINESS, msg);
        }
        analysisModel.getLong("id");
        Set<Long> targetIds = new HashSet<>(10);
        Set<Long> sourceIds = new HashSet<>(10);
        // Each detail row contributes its own id as a target and its execparentbillid as a source,
        // so ids holds both sides while allWriteOffIds starts with targets only.
        for (DynamicObject dy : objectCollection) {
            targetIds.add(dy.getLong("id"));
            sourceIds.add(dy.getLong("execparentbillid"));
        }
        List<Long> ids = new ArrayList<>();
        ids.addAll(targetIds);
        ids.addAll(sourceIds);
        List<Long> allWriteOffIds = new ArrayList<>(targetIds);
        String fields = PAExecutorHelper.getPropByEntity(detailModelEntityNumber);
        QFilter filterId = new QFilter("id", "in", allWriteOffIds);
        // Re-reads the target rows with every property of the entity, so the status check below
        // and the later load see the same field list.
        DynamicObjectCollection query = QueryServiceHelper.query(detailModelEntityNumber, fields, new QFilter[]{filterId});
        if(query.isEmpty()){
            String msg = ResManager.loadKDString("未找到该规则所产生的结果数据。", "OnceWriteOffAction_3", "fi-pa-business", new Object[0]);
            executorLog.setRemarkInfo(msg);
            executorLog.setLevitationMessage(msg);
            logger.error("FI-PA] OnceWriteOff error! msg=%s", msg);
            throw new PABusinessException(PABusinessErrorCodeBox.BUSINESS, msg);
        }
        // A single row with offstatus 1 aborts the whole action before anything is saved, so a
        // partial reversal never happens here.
        for(DynamicObject dy : query) {
            long offStatus = dy.getLong("offstatus");
            if (1L == offStatus) {
                String msg = ResManager.loadKDString("明细数据已经冲销", "OnceWriteOffAction_4", "fi-pa-business", new Object[0]);
                executorLog.setRemarkInfo(msg);
                executorLog.setLevitationMessage(msg);
                logger.error("FI-PA] OnceWriteOff error! msg=%s", msg);
                throw new PABusinessException(PABusinessErrorCodeBox.BUSINESS, msg);
            }
        }
        // For any type other than '2', summary rows touched by these details are looked up, and
        // adjustment results hanging off them are added to allWriteOffIds.
        if('2' != writeOffType){
            Long[] detailIds = new Long[ids.size()];
            List<Long> summaryIdList = PATableDataHelper.querySummaryIdByDetails(detailModelEntityNumber, ids.toArray(detailIds));
            Long[] summaryIds  = new Long[summaryIdList.size()];
            List<ModelTableSummaryDetailMappingDTO> summaryDetails = PATableDataHelper.queryModelTableSummaryDetailMappings(detailModelEntityNumber, false, summaryIdList.toArray(summaryIds));
            checkAndFindAdjustIds(summaryDetails, ids, allWriteOffIds);
        }
        logger.info("[FI-PA] AllWriteOffIds=%s", allWriteOffIds.toString());
        updateAndSaveDate(fields, detailModelEntityNumber, allWriteOffIds, analysisModel,executorLog);
        logger.info("[FI-PA] OnceWriteOffAction end");
    }

    /**
     * Returns the rule execution log ids to restrict to, or an empty set for single adjusts and
     * for execution logs with no business plan. Otherwise it maps each step entry of the business
     * rule to a rule id by its card handle type and keeps the rule execution logs of this run for
     * those rules.
     */
    private Set<Long> whetherBusinessPlan(char writeOffType, Long businessId, Long executionLogId) {
        Set<Long> rule_execution_logIds = new HashSet<>(10);
        if(WriteOffTypeEnum.SINGLE_ADJUST.getCode() == writeOffType){
            return rule_execution_logIds;
        }

        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(executionLogId, "pa_executionlog");
        DynamicObject businessPlanObj = dynamicObject.getDynamicObject("business_plan");
        if(Objects.isNull(businessPlanObj)){
            return rule_execution_logIds;
        }
        Set<Long> ruleIds = new HashSet<>(10);
        DynamicObject business = BusinessDataServiceHelper.loadSingleFromCache(businessId,"pa_businessrule");
        DynamicObjectCollection dyCol = business.getDynamicObjectCollection("stepentry");
        for(DynamicObject entryObj : dyCol) {
            String handleType = (String)entryObj.get("cardhandletype");
            Long ruleId = PARuleHelper.getRuleIdByHandleType(entryObj,handleType);
            ruleIds.add(ruleId);
        }
        QFilter filter = new QFilter("execution_logpk", "=", executionLogId);
        filter.and("rule_pk", "in", ruleIds);
        DynamicObjectCollection ruleExecLogCol = QueryServiceHelper.query("pa_ruleexeclog", "id", filter.toArray());
        for(DynamicObject dyo: ruleExecLogCol){
            rule_execution_logIds.add(dyo.getLong("id"));
        }
        return rule_execution_logIds;
    }

    /**
     * Collects, per summary mapping whose first detail is not in ids, the detail ids that precede
     * the first one that is. Example: details [7,8,3] with ids {3,4} yields 7 and 8 and stops at
     * 3. Mappings fully covered, or starting with a known id, are skipped.
     */
    private void checkAndFindAdjustIds(List<ModelTableSummaryDetailMappingDTO> summaryDetails, List<Long> ids, List<Long> allWriteOffIds) {
        Set<Long> adjustId = new HashSet<>(10);
        for(ModelTableSummaryDetailMappingDTO dto :summaryDetails){
            List<Long> detailIds = dto.getDetailIds();
            // detailIds.get(0) assumes each mapping carries at least one detail id.
            if(ids.containsAll(detailIds) || ids.contains(detailIds.get(0))){
                continue;
            }
            for (Long detailId : detailIds) {
                if (ids.contains(detailId)) {
                    break;
                }
                adjustId.add(detailId);
            }
        }
        // Ids may be appended that already sit in the list; the later "in" filter treats
        // duplicates as one.
        allWriteOffIds.addAll(selectAdjustDataId(adjustId));
    }

    /**
     * Two hops through pa_adexecdetail: first the source_pk of records whose target_pk is an
     * adjust id, then every target_pk sharing those sources. The result therefore includes sibling
     * targets of the same adjustment source, not just the ids passed in.
     */
    private Set<Long> selectAdjustDataId(Set<Long> adjustId) {
        Set<Long> allAdjustDataId = new HashSet<>(10);
        if (adjustId.isEmpty()){
            return allAdjustDataId;
        }
        Set<Long> sourceIds = new HashSet<>(10);
        QFilter detailFilter = new QFilter("target_pk","in",adjustId);
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("pa_adexecdetail", "source_pk", new QFilter[]{detailFilter});
        for(DynamicObject dynamicObject : dynamicObjectMap.values()){
            sourceIds.add(dynamicObject.getLong("source_pk"));
        }
        if (sourceIds.isEmpty()) {
            return allAdjustDataId;
        }
        QFilter sourceFilter = new QFilter("source_pk","in",sourceIds);
        Map<Object, DynamicObject> dynamicObjectMapDetail = BusinessDataServiceHelper.loadFromCache("pa_adexecdetail", "target_pk", new QFilter[]{sourceFilter});
        for(DynamicObject dynamicObject : dynamicObjectMapDetail.values()){
            allAdjustDataId.add(dynamicObject.getLong("target_pk"));
        }
        return allAdjustDataId;
    }

    /**
     * Loads full entities for all reversal ids, because the helper needs editable objects rather
     * than query rows.
     */
    private void updateAndSaveDate(String fields,String entityNumber, List<Long> allWriteOffIds, DynamicObject analysisModel, ExecutorLog executorLog) {
        QFilter filterId = new QFilter("id", "in", allWriteOffIds);
        DynamicObject[] dys = BusinessDataServiceHelper.load(entityNumber, fields, new QFilter[]{filterId});
        if(dys.length == 0){
            String msg = ResManager.loadKDString("冲销数据为空，系统不再执行冲销操作。", "OnceWriteOffAction_5", "fi-pa-business", new Object[0]);
            executorLog.setRemarkInfo(msg);
            executorLog.setLevitationMessage(msg);
            logger.error("FI-PA] OnceWriteOff error! msg=%s", msg);
            throw new PABusinessException(PABusinessErrorCodeBox.BUSINESS, msg);
        }
        List<String> measureList = PAExecutorHelper.getMeasureListByModel(analysisModel);
        List<DynamicObject> writeOffs = new ArrayList<>(dys.length);
        Set<Long> adjustIds = new HashSet<>();
        // writeOffs and adjustIds go in empty and are read afterwards as the reversing rows and
        // the adjustment ids whose status is updated; the executor log id is passed for tagging.
        PAExecutorHelper.processCommonMeasures(entityNumber, fields, dys, measureList, writeOffs, adjustIds, executorLog.getLogId());
        logger.info("[FI-PA] AdjustIds=%s", adjustIds.toString());
        DynamicObject[] adjustDys = PAExecutorHelper.processAdjustStatus(entityNumber, adjustIds);
        // Saves adjustment status records first, then the reversing rows, then their execution
        // details, and finally the original rows loaded above.
        SaveServiceHelper.save(adjustDys);
        SaveServiceHelper.save(writeOffs.toArray(new DynamicObject[0]));
        PAExecutorHelper.createOffExecDetails(executorLog.getLogId(), writeOffs);
        SaveServiceHelper.save(dys);
        //冲销数据重新汇总
        summaryData(writeOffs, analysisModel.getLong("id"));
    }

    /**
     * Runs the model's summary handler only over the new reversing rows and does nothing when
     * there are none.
     */
    private void summaryData(List<DynamicObject> writeOffsNewData, Long analysisModelId){
        if (CollectionUtils.isEmpty(writeOffsNewData)){
            return;
        }
        IDataSummaryHandler instance = IDataSummaryHandler.getInstance();
        instance.summary(writeOffsNewData,analysisModelId);
    }
}
