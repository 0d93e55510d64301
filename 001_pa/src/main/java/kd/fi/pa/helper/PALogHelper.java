/*
 * Writes and updates the execution log records of profit analysis runs through the platform's
 * dynamic-object services: the main log (pa_executionlog), per-rule logs (pa_ruleexeclog),
 * adjustment logs (pa_adexeclog), amortization logs and source-to-target detail rows. A run
 * usually pre-assigns primary keys with the gen*Id methods, so DTOs can point at each other before
 * anything is saved; the create* methods then save new records, keeping any id a DTO already
 * holds. The update* methods later reload a record by id, change its status, timing or remarks,
 * and save it again. createResultEntry runs after a run finishes and turns the rule logs saved
 * under one execution log into result rows on that log. Every method is static and keeps no state
 * between calls.
 */
package kd.fi.pa.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.pa.common.enums.PASyncLogStatusEnum;
import kd.fi.pa.common.enums.SendRateTypeEnum;
import kd.fi.pa.dto.AdExecDetailLogDTO;
import kd.fi.pa.dto.AdExecutionLogDTO;
import kd.fi.pa.dto.BusinessExecutionParamDTO;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.dto.ExecutionLogEntryDTO;
import kd.fi.pa.dto.ExecutionResultAdjustEntryDTO;
import kd.fi.pa.dto.ExecutionResultEntryDTO;
import kd.fi.pa.dto.OffExecDetailLogDTO;
import kd.fi.pa.dto.RuleExecutionDetailLogDTO;
import kd.fi.pa.dto.RuleExecutionLogDTO;
import kd.fi.pa.enums.BusinessRuleStepTypeEnum;
import kd.fi.pa.enums.ExecutionModeEnum;
import kd.fi.pa.utils.DateUtil;

import org.apache.commons.lang.StringUtils;

public class PALogHelper {
	
	private static final String ALGO = PALogHelper.class.getName();
	
	private static final Log logger = LogFactory.getLog(PALogHelper.class);
	
	/**
	 * 生成执行日志Id
	 *
	 * @param executionLogList
	 *            执行日志DTO集合
	 */
	public static void genExecutionLogId(Collection<ExecutionLogDTO> executionLogList) {

		if (executionLogList == null || executionLogList.isEmpty()) {
			return;
		}

		// 根据主表使用的数据库id返回所需的id数量
		long[] ids = DB.genLongIds("pa_executionlog", executionLogList.size());
		int i = 0;
		// 设置id
		for (ExecutionLogDTO paExecutionLogDTO : executionLogList) {
			// Keys are handed out in the collection's iteration order; for a list of three DTOs
			// the first gets ids[0] and the last gets ids[2].
			paExecutionLogDTO.setId(ids[i++]);
		}
	}

	/**
	 * 创建执行结果记录单据动态对象
	 * @param executionLogDTO
	 */
	public static void createResultEntry(final ExecutionLogDTO executionLogDTO,boolean executeSuccess) {
		final Long id = executionLogDTO.getId();
		final ExecutionModeEnum executionMode = executionLogDTO.getExecutionMode();
		// The whole-run status is read from the cached main log before branching; getResult turns
		// it into the flag that later decides whether successful steps are downgraded.
		final DynamicObject executionLog = BusinessDataServiceHelper.loadSingleFromCache(id, "pa_executionlog");
		final boolean result = getResult(executionLog.getString("execution_status"));
		// With no execution mode nothing is written; executeSuccess is only read by the writeOff
		// branch.
		if (executionMode != null) {
			final QFilter idFilter = new QFilter("execution_logpk", QCP.equals, id);
			switch (executionLogDTO.getExecutionMode()) {
				case execute :
					final List<ExecutionLogEntryDTO> entryList = executionLogDTO.getEntry();
					final String[] ruleLogFields = {"rule_pk","execution_status"};
					// Loads every rule log saved under this execution log through its
					// execution_logpk back-reference, keyed by the rule log's own id.
					final Map<Object,DynamicObject> ruleCol = BusinessDataServiceHelper.loadFromCache("pa_ruleexeclog", StringUtils.join(ruleLogFields, ","), new QFilter[] { idFilter }, "id");
					// Re-keys the rule logs by rule_pk so each step can look up its status;
					// Collectors.toMap throws IllegalStateException if two rule logs share a
					// rule_pk.
					final Map<Long,String> ruleMap = ruleCol.entrySet().stream().collect(Collectors.toMap(entry->entry.getValue().getLong("rule_pk"), entry->entry.getValue().getString("execution_status")));
					final List<ExecutionResultEntryDTO> resultEntryList = new ArrayList<>(entryList.size());
					for (final ExecutionLogEntryDTO entryDto : entryList) {
						final Date executeTime = new Date();
						final Long ruleId = entryDto.getRuleId();
						final String ruleName = entryDto.getStepName();
						final Long businessRuleId = entryDto.getBelongBusinessRuleId();
						// The stored status code is turned back into the enum; a step that has no
						// rule log looks up a null code.
						final PASyncLogStatusEnum paSyncLogStatusEnum = PASyncLogStatusEnum.getEnum(ruleMap.get(ruleId));
						final ExecutionResultEntryDTO resultEntry = new ExecutionResultEntryDTO(businessRuleId, ruleId, ruleName, executeTime, paSyncLogStatusEnum);
						resultEntryList.add(resultEntry);
						// The failing step itself is still recorded; with statuses SUCCESS,
						// FAILURE, SUCCESS the loop adds two rows and stops.
						if (PASyncLogStatusEnum.FAILURE == paSyncLogStatusEnum) {
							//如果有一步失败，后面的步骤不用记录
							break;
						}
					}
					// Passes the plan id read from the saved log, together with the overall
					// result, so createResultRuleEntry can stamp the plan on every row and mark
					// successful steps as not effective when the run as a whole did not succeed.
					createResultRuleEntry(id, resultEntryList,executionLog.getLong("business_plan_id"),result);
					break;
				case adjust :
					// Adjustment runs record one adjustentry row per business id, in list order,
					// with no status of their own.
					final List<Long> businessIdList = executionLogDTO.getBusinessIdList();
					final List<ExecutionResultAdjustEntryDTO> adjustEntryDTOList = new ArrayList<>(businessIdList.size());
					for (final Long businessId : businessIdList) {
						final ExecutionResultAdjustEntryDTO adjustEntryDTO = new ExecutionResultAdjustEntryDTO(businessId);
						adjustEntryDTOList.add(adjustEntryDTO);
					}
					createResultAdjustEntry(id, adjustEntryDTOList);
					break;
				case writeOff :
					final Long logRuleEntryId = executionLogDTO.getLogRuleEntryId();
					// A write-off only touches the log after a successful run that names the rule
					// entry row it came from; otherwise the branch ends without saving.
					if(executeSuccess && logRuleEntryId != null){
						final QFilter filter = new QFilter("entryentity.id", "=", logRuleEntryId);
						// Finds the execution log owning the entry row with that id, loading only
						// the entry rows and their write-off status field.
						final DynamicObject log = BusinessDataServiceHelper.loadSingle("pa_executionlog","entryentity,entryentity.entry_writeoffstatus",filter.toArray());
						if(log != null){
							final DynamicObjectCollection dyCol = log.getDynamicObjectCollection("entryentity");
							for(final DynamicObject dynamicObject : dyCol){
								final Long currentEntryId = dynamicObject.getLong("id");
								// compareTo is used rather than == because both ids are boxed Long
								// objects, for which == compares references.
								if(logRuleEntryId.compareTo(currentEntryId) == 0){
									dynamicObject.set("entry_writeoffstatus", "4");
									// Saves the whole parent log as soon as the matching row is
									// changed; the break stops the scan, so at most one row is
									// updated per call.
									SaveServiceHelper.save(new DynamicObject[] { log });
									break;
								}
							}
						}
					}
					break;
				default :
					break;
			}         
		}
	}

	/**
	 * 创建执行日志单据
	 *
	 * @param executionLogList
	 *            执行日志DTO集合
	 * @return 返回单据对象
	 */
	public static Object[] createExecutionLog(Collection<ExecutionLogDTO> executionLogList) {
		// Returns null, not an empty array, for null or empty input; callers must check before
		// using the saved objects.
		if (executionLogList == null || executionLogList.isEmpty()) {
			return null;
		}
		final List<DynamicObject> result = new ArrayList<>(executionLogList.size());
		for (final ExecutionLogDTO executionLog : executionLogList) {
			final DynamicObject dynamicObj = BusinessDataServiceHelper.newDynamicObject("pa_executionlog");
			// Keeps a key that genExecutionLogId assigned earlier, so child logs built with that
			// id stay linked after the save.
			if(executionLog.getId() != null){
				dynamicObj.set("id", executionLog.getId());
			}
			// The number is generated while only the id has been set on the new object, so the
			// code rule sees none of the fields filled in below.
			dynamicObj.set("number", getNumber(dynamicObj));
			dynamicObj.set("analysis_system", executionLog.getAnalysisSystem());
			dynamicObj.set("analysis_model", executionLog.getAnalysisModel());
			// org_field is filled only for a single-org run; with several orgs it stays empty and
			// the orgs live only in the execorg rows.
			if (executionLog.getOrgIds() != null && executionLog.getOrgIds().length == 1) {
				dynamicObj.set("org_field", executionLog.getOrgIds()[0]);
			}
			DynamicObjectCollection execOrgCol = dynamicObj.getDynamicObjectCollection("execorg");
			if (executionLog.getOrgIds() != null) {
				// Adds one execorg row per org id, including the single-org case, so
				// getExecutionLogCondition can always read the full org list from these rows.
				for (Object execOrgId:executionLog.getOrgIds()) {
					DynamicObject tempExecOrgObj = new DynamicObject(execOrgCol.getDynamicObjectType());
					tempExecOrgObj.set("fbasedataid_id",execOrgId);
					execOrgCol.add(tempExecOrgObj);
				}
			}
			// Mode and status must be set on the DTO; a null either way throws
			// NullPointerException from getCodeString.
			dynamicObj.set("execution_mode", executionLog.getExecutionMode().getCodeString());
			dynamicObj.set("itemclasstypefield", executionLog.getItemClassTypeField());
			dynamicObj.set("startperiod", executionLog.getStartPeriod());
			dynamicObj.set("range_startdate", executionLog.getStartDate());
			// The end date is stored after DateUtil.getLastDay; getExecutionLogCondition applies
			// DateUtil.getNextDay when reading it back, so changing one transform without the
			// other shifts the range callers get.
			dynamicObj.set("range_enddate", executionLog.getEndDate() == null ? null :DateUtil.getLastDay(executionLog.getEndDate(),1));
			dynamicObj.set("business_plan", executionLog.getBusinessPlan());
			dynamicObj.set("business_rule", executionLog.getBusinessRule());
			dynamicObj.set("execution_time", executionLog.getExecutionTime());
			dynamicObj.set("detailtime", executionLog.getDetailTime());
			dynamicObj.set("execution_status", executionLog.getExecutionStatus().getCodeString());
			dynamicObj.set("execution_type", executionLog.getExecutionType());
			dynamicObj.set("remark", executionLog.getRemark());
			result.add(dynamicObj);
		}
		if (!result.isEmpty()) {
			// Saves every new log in one call and returns what SaveServiceHelper.save returns.
			return SaveServiceHelper.save(result.toArray(new DynamicObject[0]));
		}
		return null;
	}
	
	/**
	 * 创建执行结果单据的分录（规则）
	 * @param id 执行日志表单id
	 * @param resultEntryList 创建分录所需要的信息
	 */
	public static void createResultRuleEntry(Object id,List<ExecutionResultEntryDTO> resultEntryList,Long businessPlanId,boolean result){
		
		// Loads the full log so the new rows can be appended to the existing entry rows; an
		// unknown id makes the method do nothing.
		final DynamicObject log = BusinessDataServiceHelper.loadSingle(id,"pa_executionlog");
		if(log != null){
			final DynamicObjectCollection dyCol = log.getDynamicObjectCollection("entryentity");
			// Sequence numbers continue from the current row count: with three existing rows the
			// new ones get seq 3, 4, 5.
			int startSeq = dyCol.size();
			for (final ExecutionResultEntryDTO resultEntryDTO : resultEntryList) {
				DynamicObject ruleEntryObj = new DynamicObject(dyCol.getDynamicObjectType());
				ruleEntryObj.set("seq", startSeq);
				ruleEntryObj.set("entry_businessplan", businessPlanId);
				ruleEntryObj.set("entry_businessrule", resultEntryDTO.getBusinessRuleId());
				ruleEntryObj.set("rule_pk", resultEntryDTO.getRuleId());
				ruleEntryObj.set("stepname", resultEntryDTO.getStepName());
				ruleEntryObj.set("entry_executiontime", resultEntryDTO.getExecuteTime());
				// A step that succeeded inside a run whose final result is not success is recorded
				// as NO_EFFECTIVE; every other status is copied as is.
				if(PASyncLogStatusEnum.SUCCESS == resultEntryDTO.getExecutionStatus() && !result){
					ruleEntryObj.set("entry_executionstatus", PASyncLogStatusEnum.NO_EFFECTIVE.getCodeString());
				}
				else{
					// Requires a non-null status on each DTO, since getCodeString is called on it.
					ruleEntryObj.set("entry_executionstatus", resultEntryDTO.getExecutionStatus().getCodeString());
				}
				dyCol.add(ruleEntryObj);
				startSeq++;
			}
			// All appended rows are saved together with their parent log in a single save.
			SaveServiceHelper.save(new DynamicObject[] { log });
		}
	}
	
	/**
	 * 创建执行结果单据的分录（调整）
	 * @param id 执行日志表单id
	 * @param resultAdjustEntryList 创建分录所需要的信息
	 */
	public static void createResultAdjustEntry(Object id,List<ExecutionResultAdjustEntryDTO> resultAdjustEntryList){
		
		// Same append pattern as createResultRuleEntry, but on the adjustentry rows, with only the
		// adjust id on each row.
		final DynamicObject log = BusinessDataServiceHelper.loadSingle(id,"pa_executionlog");
		if(log != null){
			final DynamicObjectCollection dyCol = log.getDynamicObjectCollection("adjustentry");
			int startSeq = dyCol.size();
			for (final ExecutionResultAdjustEntryDTO adjustEntryDTO : resultAdjustEntryList) {
				DynamicObject adjustEntryObj = new DynamicObject(dyCol.getDynamicObjectType());
				adjustEntryObj.set("seq", startSeq);
				adjustEntryObj.set("adjustid", adjustEntryDTO.getAdjustId());
				dyCol.add(adjustEntryObj);
				startSeq++;
			}
			SaveServiceHelper.save(new DynamicObject[] { log });
		}
	}

	/**
	 * 更新执行日志状态
	 *
	 * @param id
	 *            主键
	 * @param status
	 *            执行状态
	 */
	public static void updateExecuteLogStatus(final Object id, String status) {

		// Reloads the full record from the database rather than the cache, so the save writes over
		// the latest stored values; an unknown id is ignored silently.
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "pa_executionlog");
		if (dynamicObject != null) {
			dynamicObject.set("execution_status", status);
			// The status is compared case-insensitively against the SUCCESS code; only then is the
			// end time stamped, so failed or in-progress updates leave end_exectasktime untouched.
			if(PASyncLogStatusEnum.SUCCESS.getCodeString().equalsIgnoreCase(status))
			{
				//最终成功的时候要设置结束时间
				dynamicObject.set("end_exectasktime", new Date());
			}
			SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
		}
	}
	
	/**
	 * 更新执行日志状态和运行时长
	 *
	 * @param id
	 *            主键
	 * @param status
	 *            执行状态
	 * @param detailTime
	 *            运行时长
	 */
	public static void updateExecuteLogStatus(Object id, String status, Long detailTime) {

		// Unlike the two-argument overload, this one never sets end_exectasktime, even when the
		// status is success.
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "pa_executionlog");
		if (dynamicObject != null) {
			dynamicObject.set("execution_status", status);
			dynamicObject.set("detailtime", detailTime);
			SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
		}
	}
	
	/**
   * 更新执行日志的描述信息和详细信息
   *
   * @param id
   * @param remark
   * @param remarkDetail
   */
  public static void updateExecuteLogRemark(Object id, String remark, String remarkDetail) {

    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "pa_executionlog");
    if (dynamicObject != null) {
      // Remarks longer than 255 characters are cut to their first 255; the untrimmed detail goes
      // to remark_tag unchanged.
      dynamicObject.set("remark", (remark != null && remark.length() > 255) ? remark.substring(0, 255) : remark);
      dynamicObject.set("remark_tag", remarkDetail);
      SaveServiceHelper.save(new DynamicObject[] {dynamicObject});
    }
  }
	
	/**
	 * 更新执行日志的执行状态、描述信息和详细信息
	 *
	 * @param id
	 *            主键
	 * @param status
	 *            执行状态
	 * @param remark
	 *            描述信息
	 * @param remarkDetail
	 *            详细信息
	 */
	public static void updateExecuteLogStatus(Object id, String status, String remark, String remarkDetail) {

		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "pa_executionlog");
		if (dynamicObject != null) {
			dynamicObject.set("execution_status", status);
			// Same 255-character cut as updateExecuteLogRemark; a null remark is stored as null.
			dynamicObject.set("remark", remark!= null && remark.length() > 255 ? remark.substring(0, 255) : remark);
			dynamicObject.set("remark_tag", remarkDetail);
			
			if(PASyncLogStatusEnum.SUCCESS.getCodeString().equalsIgnoreCase(status))
			{
				//最终成功的时候要设置结束时间
				dynamicObject.set("end_exectasktime", new Date());
			}
			SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
		}
	}

	/**
	 * 获取执行日志相关信息（组织，期间，开始时间，结束时间）
	 *
	 * @param logId
	 *            执行日志Id
	 * @return 条件信息
	 */
	public static BusinessExecutionParamDTO getExecutionLogCondition(Long logId) {
		// Always returns a DTO; when the log is not found every field is left unset rather than
		// returning null.
		BusinessExecutionParamDTO resultDTO = new BusinessExecutionParamDTO();
		DynamicObject executionLog = BusinessDataServiceHelper.loadSingleFromCache(logId, "pa_executionlog");
		if (executionLog != null) {
			// org_field holds a single org only for single-org runs, so this may be null while the
			// org id list below is filled.
			resultDTO.setOrg(getFilterId(executionLog, "org_field"));
			// Collects the id of every execorg row, the multi-org list written by
			// createExecutionLog.
			resultDTO.setOrgIds(executionLog.getDynamicObjectCollection("execorg").stream().
					map(dy->dy.getLong("fbasedataid_id")).collect(Collectors.toCollection(ArrayList::new)));
			resultDTO.setPeriod(getFilterId(executionLog, "startperiod"));
			resultDTO.setStartDate(executionLog.getDate("range_startdate"));
			Date endData = executionLog.getDate("range_enddate");
			if(endData != null){
				// The end date is set only when one was stored; a run without an end date leaves
				// the DTO's end date unset.
				endData = DateUtil.getNextDay(endData, 1);
				resultDTO.setEndDate(endData);
			}
				
		}
		return resultDTO;
	}


	/**
	 * 获取执行成功的执行日志
	 *
	 * @param modelId
	 *            模型id
	 * @param businessRuleId
	 *            业务规则id
	 * @return 执行日志id列表
	 */
	public static List<Object> getExecLogIdList(Long modelId, Long businessRuleId) {

		// Looks up an enabled business plan of the model that contains the rule, so logs written
		// by that plan can be matched as well as logs of the rule itself.
		QFilter planModelFilter = new QFilter("analysismodel", QCP.equals, modelId);
		QFilter planStatusFilter = new QFilter("enable", QCP.equals, "1");
		QFilter planRuleFilter = new QFilter("pa_businessplan_rule.rulenumber", QCP.equals, businessRuleId);

		DynamicObject planDy = BusinessDataServiceHelper.loadSingle("pa_businessplan", "id", new QFilter[] { planModelFilter, planStatusFilter,
				planRuleFilter });

		QFilter logModelFilter = new QFilter("analysis_model", QCP.equals, modelId);
		QFilter logStatusFilter = new QFilter("execution_status", QCP.equals, PASyncLogStatusEnum.SUCCESS.getCodeString());
		QFilter logRuleFilter = new QFilter("business_rule", QCP.equals, businessRuleId);

		QFilter logPlanFilter = null;
		if (planDy != null) {
			Long businessPlanId = planDy.getLong("id");

			logPlanFilter = new QFilter("business_plan", QCP.equals, businessPlanId);
		}

		QFilter logFilter;
		if(logPlanFilter == null) {
			logFilter = logModelFilter.and(logStatusFilter).and(logRuleFilter);
		}else {
			// With a plan found, a log qualifies if it belongs to the model, succeeded, and was
			// written either by that plan or for that rule; without a plan only the rule is
			// matched.
			logFilter = logModelFilter.and(logStatusFilter).and(logPlanFilter.or(logRuleFilter));
		}

		// A limit of -1 with no sort returns every matching primary key, in no set order.
		return QueryServiceHelper.queryPrimaryKeys("pa_executionlog", new QFilter[] { logFilter }, null, -1);
	}

	/**
	 * 生成执行规则日志Id
	 *
	 * @param ruleExecutionLogList
	 *            规则日志DTO集合
	 */
	public static void genExecutionRuleLogId(Collection<RuleExecutionLogDTO> ruleExecutionLogList) {

		if (ruleExecutionLogList == null || ruleExecutionLogList.isEmpty()) {
			return;
		}

		// 根据主表使用的数据库id返回所需的id数量
		long[] ids = DB.genLongIds("pa_ruleexeclog", ruleExecutionLogList.size());
		int i = 0;
		// 设置id
		for (RuleExecutionLogDTO paRuleExecutionLogDTO : ruleExecutionLogList) {
			paRuleExecutionLogDTO.setId(ids[i++]);
		}
	}

	/**
	 * 生成执行调整日志Id
	 *
	 * @param adjustExecutionLogList
	 *            调整日志DTO集合
	 */
	public static void genExecutionAdjustLogId(Collection<AdExecutionLogDTO> adjustExecutionLogList) {

		if (adjustExecutionLogList == null || adjustExecutionLogList.isEmpty()) {
			return;
		}

		// 根据主表使用的数据库id返回所需的id数量
		long[] ids = DB.genLongIds("pa_adexeclog", adjustExecutionLogList.size());
		int i = 0;
		// 设置id
		for (AdExecutionLogDTO paAdjustExecutionLogDTO : adjustExecutionLogList) {
			paAdjustExecutionLogDTO.setId(ids[i++]);
		}
	}

	/**
	 * 创建执行规则日志单据
	 *
	 * @param ruleExecutionLogList
	 *            规则日志DTO集合
	 * @return 返回单据对象
	 */
	public static Object[] createRuleExecutionLog(Collection<RuleExecutionLogDTO> ruleExecutionLogList) {
		if (ruleExecutionLogList == null || ruleExecutionLogList.isEmpty()) {
			return null;
		}
		final List<DynamicObject> result = new ArrayList<>(ruleExecutionLogList.size());
		for (final RuleExecutionLogDTO ruleExecutionLog : ruleExecutionLogList) {
			final DynamicObject dynamicObj = BusinessDataServiceHelper.newDynamicObject("pa_ruleexeclog");
			// execution_logpk is the back-reference that createResultEntry filters on, so it must
			// be the parent log's id for results to show up there.
			dynamicObj.set("execution_logpk", ruleExecutionLog.getExecutionLogId());
			dynamicObj.set("rule_type", ruleExecutionLog.getRuleType());
			dynamicObj.set("rule_pk", ruleExecutionLog.getRuleId());
			// A null status throws NullPointerException here, as in createExecutionLog.
			dynamicObj.set("execution_status", ruleExecutionLog.getExecutionStatus().getCodeString());
			dynamicObj.set("execution_time", ruleExecutionLog.getExecutionTime());
			dynamicObj.set("detailtime", ruleExecutionLog.getDetailTime());
			dynamicObj.set("remark", ruleExecutionLog.getRemark());
            // sendrate is stored as given; queryRuleExecLog later reads it as a percentage and
            // divides by 100.
            dynamicObj.set("sendrate", ruleExecutionLog.getSendRate());
            //已有主键时沿用
            if(ruleExecutionLog.getId() != null) {
            	dynamicObj.set("id", ruleExecutionLog.getId());
			}
            //计算利润分摊时
            if(BusinessRuleStepTypeEnum.ALLOCATE.getCode().equals(ruleExecutionLog.getRuleType())) {
                //分摊方式
                dynamicObj.set("sendratetype", ruleExecutionLog.getSendRateType().getType());
                //带出各个组织的分摊比例
                Map<Long, BigDecimal> orgToSendRateMap = ruleExecutionLog.getOrgToSendRate();
                // An empty or null org rate map leaves entryentity with no rows while sendratetype
                // is still written.
                if(!CollectionUtils.isEmpty(orgToSendRateMap)) {
                    DynamicObjectCollection cols = dynamicObj.getDynamicObjectCollection("entryentity");
                    Set<Map.Entry<Long, BigDecimal>> orgToSendRateSet = orgToSendRateMap.entrySet();
                    String orgField = "org_id";
                    for (Map.Entry<Long, BigDecimal> longBigDecimalEntry : orgToSendRateSet) {
                        Long orgId = longBigDecimalEntry.getKey();
                        BigDecimal rate = longBigDecimalEntry.getValue();
                        // addNew appends and returns a new row already placed in the collection,
                        // so each org gets one row with its rate.
                        DynamicObject rowObj = cols.addNew();
                        rowObj.set(orgField, orgId);
                        rowObj.set("rate", rate);
                    }
                    dynamicObj.set("entryentity", cols);
                }
            }
            result.add(dynamicObj);
		}
		if (!result.isEmpty()) {
			return SaveServiceHelper.save(result.toArray(new DynamicObject[0]));
		}
		return null;
	}

	/**
	 * 创建单条执行调整日志单据
	 *
	 * @param dto
	 *            调整日志DTO
	 */
	public static void createAdExecutionSingleLog(AdExecutionLogDTO dto){
		// Saves one adjustment log immediately, unlike createAdjustExecutionLog which saves a
		// batch and returns the result.
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("pa_adexeclog");
		if(dto.getId() != null){
			obj.set("id", dto.getId());
		}
		obj.set("execution_logpk", dto.getExecutionLogPk());
		obj.set("ad_pk", dto.getAdjustPk());
		obj.set("execution_status", dto.getStatus().getCodeString());
		obj.set("execution_time", dto.getExecutionTime());
		obj.set("detailtime", dto.getDetailTime());
		String remark = dto.getRemark();
		// Remark fields are set only when present; a remark over 255 characters keeps its first
		// 255.
		if(remark != null){
			obj.set("remark", remark.length() > 255 ? remark.substring(0,255) : remark);
		}
		String remarkDetail = dto.getRemarkDetail();
		if(remarkDetail != null){
			obj.set("remark_tag", dto.getRemarkDetail());
		}
		SaveServiceHelper.save(new DynamicObject[] { obj });
		
	}
	
	/**
	 * Batch form of createAdExecutionSingleLog: one new record per DTO, saved together; here the
	 * remark is stored without the 255-character cut and no remark detail is written.
	 */
	public static Object[] createAdjustExecutionLog(Collection<AdExecutionLogDTO> adjustExecutionLogList) {
		if (adjustExecutionLogList == null || adjustExecutionLogList.isEmpty()) {
			return null;
		}
		final List<DynamicObject> result = new ArrayList<>(adjustExecutionLogList.size());
		for (final AdExecutionLogDTO adExecutionLogDTO : adjustExecutionLogList) {
			final DynamicObject dynamicObj = BusinessDataServiceHelper.newDynamicObject("pa_adexeclog");
			dynamicObj.set("execution_logpk", adExecutionLogDTO.getExecutionLogPk());
			dynamicObj.set("ad_pk", adExecutionLogDTO.getAdjustPk());
			dynamicObj.set("execution_status", adExecutionLogDTO.getStatus().getCodeString());
			dynamicObj.set("execution_time", adExecutionLogDTO.getExecutionTime());
			dynamicObj.set("detailtime", adExecutionLogDTO.getDetailTime());
			dynamicObj.set("remark", adExecutionLogDTO.getRemark());
			if(adExecutionLogDTO.getId() != null){
				dynamicObj.set("id", adExecutionLogDTO.getId());
			}
			result.add(dynamicObj);
		}
		if (!result.isEmpty()) {
			return SaveServiceHelper.save(result.toArray(new DynamicObject[0]));
		}
		return null;
	}

	/**
	 * 创建摊销执行日志
	 * 返回业务ID与日志单据ID的映射，保存失败时返回空映射
	 *
	 */
	public static Map<Long, Long> createAmortizeExecLog(final Long parentId, final String type, final List<Long> bizIds) {
		// Null or empty input returns null, while a failed save returns an empty map.
		if (bizIds == null || bizIds.isEmpty()) {
			return null;
		}
		Map<Long, Long> result = new HashMap<>(bizIds.size());
		// Keys are generated before saving so the business-id-to-key map can be built without
		// reading the saved objects back.
		long[] ids = DB.genLongIds("t_pa_amortizeexeclog", bizIds.size());
		List<DynamicObject> execObjs = new ArrayList<>(bizIds.size());
		for (int i = 0; i < bizIds.size(); i++) {
			final Long bizId = bizIds.get(i);
			long pkid = ids[i];
			final DynamicObject dynamicObj = BusinessDataServiceHelper.newDynamicObject("pa_amortizeexeclog");
			dynamicObj.set("id", pkid);
			dynamicObj.set("executionlogid", parentId);
			dynamicObj.set("bizid", bizId);
			dynamicObj.set("status", type);
			dynamicObj.set("type", type);
			dynamicObj.set("createdate", new Date());
			dynamicObj.set("modifydate", new Date());
			// With a duplicate business id both records are saved, but the map keeps only the key
			// of the last one.
			result.put(bizId, pkid);
			execObjs.add(dynamicObj);
		}
		if (!result.isEmpty()) {
			try{
				// Any exception from the save is swallowed: the map is cleared so callers see an
				// empty result, and only a fixed message is logged.
				SaveServiceHelper.save(execObjs.toArray(new DynamicObject[0]));
			}catch(Exception ex){
				result.clear();
				logger.error("[FI-PA] PALogHelper.createAmortizeExecLog error");
			}
		}
		return result;
	}

	/**
	 * 更新规则执行日志状态
	 *
	 * @param id
	 *            主键
	 * @param status
	 *            执行状态
	 */
	public static void updateExecuteRuleLogStatus(Object id, String status) {

		// Same reload-set-save pattern as updateExecuteLogStatus, on the rule log entity and
		// without any end time.
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "pa_ruleexeclog");
		if (dynamicObject != null) {
			dynamicObject.set("execution_status", status);
			SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
		}
	}
	
	/**
	 * 更新规则执行日志状态
	 *
	 * @param id
	 *            主键
	 * @param status
	 *            执行状态
	 * @param detailTime
	 *            运行时长
	 */
	public static void updateExecuteRuleLogStatus(Object id, String status,Long detailTime) {
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "pa_ruleexeclog");
		if (dynamicObject != null) {
			dynamicObject.set("execution_status", status);
			dynamicObject.set("detailtime", detailTime);
			SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
		}
	}
	
	/**
	 * 更新调整执行日志状态
	 *
	 * @param id
	 *            主键
	 * @param status
	 *            执行状态
	 */
	public static void updateExecuteAdjustLogStatus(Object id, String status) {

		// Reloads the adjustment log by id and saves only the new status; an unknown id is
		// ignored.
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "pa_adexeclog");
		if (dynamicObject != null) {
			dynamicObject.set("execution_status", status);
			SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
		}
	}
	
	/**
	 * 更新调整执行日志状态和运行时长
	 *
	 * @param id
	 *            主键
	 * @param status
	 *            执行状态
	 */
	public static void updateExecuteAdjustLogStatus(Object id, String status,Long detailTime) {
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "pa_adexeclog");
		if (dynamicObject != null) {
			dynamicObject.set("execution_status", status);
			dynamicObject.set("detailtime", detailTime);
			SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
		}
	}
	
	/**
	 * 批量更新规则执行日志
	 *
	 * @param logIds
	 *            执行规则日志ID
	 * @param status
	 *            执行状态
	 */
	public static void batchUpdateExecuteRuleLogStatus(Object[] logIds, String status) {
		// Updates rule logs in pages of up to 10000 so a large id list is never loaded at once;
		// the loop stops when a load returns no rows.
		int pageSize = 10000;
		int pageIndex = 0;
		// The id filter stays the same on every page; ordering by id keeps the pages stable from
		// one load to the next.
		final QFilter idFilter = new QFilter("id", QCP.in, logIds);
		final String selectFields = StringUtils.join(new String[] { "id", "execution_status" }, ",");
		final String orderBy = "id";
		
		while (true) {
			final DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("pa_ruleexeclog", selectFields, new QFilter[] { idFilter }, orderBy, pageIndex, pageSize);
			if (dynamicObjects == null || dynamicObjects.length == 0) {
				break;
			}
			for (DynamicObject dynamicObject : dynamicObjects) {
				dynamicObject.set("execution_status", status);
			}
			// update is used for rows that already exist, with only id and status loaded.
			SaveServiceHelper.update(dynamicObjects);
			pageIndex ++;
		}
	}

	/**
	 * 建立执行细节数据表
	 *
	 * @param ruleExecutionDetailLogDTO
	 *            规则执行细节日志
	 */
	public static void createRuleExecutionDetailLog(RuleExecutionDetailLogDTO ruleExecutionDetailLogDTO) {

		// The DTO and its mapping must be non-null; a null mapping throws NullPointerException at
		// the size call.
		Long executionLogId = ruleExecutionDetailLogDTO.getExecutionLogId();
		Long ruleExecutionLogId = ruleExecutionDetailLogDTO.getRuleExecutionLogId();
		Map<Long, List<Long>> sourceAndTargetMapping = ruleExecutionDetailLogDTO.getSourceAndTargetMapping();

		List<DynamicObject> result = new ArrayList<>(sourceAndTargetMapping.size());
		Iterator<Map.Entry<Long, List<Long>>> iterator = sourceAndTargetMapping.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Long, List<Long>> entry = iterator.next();
			Long sourceId = entry.getKey();
			List<Long> targetIdList = entry.getValue();
			// Writes one detail row per source and target pair; the mapping {10: [20, 21], 11: []}
			// yields two rows and skips source 11.
			if (targetIdList != null && !targetIdList.isEmpty()) {
				for (Long targetId : targetIdList) {
					DynamicObject dynamicObj = BusinessDataServiceHelper.newDynamicObject("pa_ruleexecdetail");
					dynamicObj.set("execution_logpk", executionLogId);
					dynamicObj.set("rule_execution_logpk", ruleExecutionLogId);
					dynamicObj.set("source_pk", sourceId);
					dynamicObj.set("target_pk", targetId);
					result.add(dynamicObj);
				}

			}
		}

		// All pairs are saved in one call; nothing is saved when no source has targets.
		if (!result.isEmpty()) {
			SaveServiceHelper.save(result.toArray(new DynamicObject[0]));
		}
	}

	/**
	 * 批量创建调整执行记录
	 * @param dataCol
	 */
	public static void createAdExecDetailLogs(Collection<AdExecDetailLogDTO> dataCol){
		if(dataCol == null || dataCol.isEmpty()){
			return;
		}
		List<DynamicObject> result = new ArrayList<>(dataCol.size());
		for(AdExecDetailLogDTO dto : dataCol){
			DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("pa_adexecdetail");
			// A preset id is kept; otherwise the save assigns one.
			if(dto.getId() != null){
				obj.set("id", dto.getId());
			}
			obj.set("execution_logpk", dto.getExecutionLogPk());
			obj.set("ad_execution_logpk", dto.getAdExecutionLogPk());
			obj.set("source_pk", dto.getSourcePk());
			obj.set("target_pk", dto.getTargetPk());
			
			result.add(obj);
		}
		if (!result.isEmpty()) {
			SaveServiceHelper.save(result.toArray(new DynamicObject[0]));
		}
	}
	
	/**
	 * Same shape as createAdExecDetailLogs for write-off details, with no adjustment log link on
	 * each row.
	 */
	public static void createOffExecDetailLogs(Collection<OffExecDetailLogDTO> dataCol){
		if(dataCol == null || dataCol.isEmpty()){
			return;
		}
		List<DynamicObject> result = new ArrayList<>(dataCol.size());
		for(OffExecDetailLogDTO dto : dataCol){
			DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("pa_offexecdetail");
			if(dto.getId() != null){
				obj.set("id", dto.getId());
			}
			obj.set("execution_logpk", dto.getExecutionLogPk());
			obj.set("source_pk", dto.getSourcePk());
			obj.set("target_pk", dto.getTargetPk());
			
			result.add(obj);
		}
		if (!result.isEmpty()) {
			SaveServiceHelper.save(result.toArray(new DynamicObject[0]));
		}
	}


	/**
	 * Reads a base-data reference field and returns the referenced record's id, or null when the
	 * field is empty; the cast assumes the id is a Long.
	 */
	private static Long getFilterId(DynamicObject executionLog, String entityName) {
		DynamicObject obj = (DynamicObject) executionLog.get(entityName);
		if (obj != null) {
			return (Long) obj.get("id");
		}
		return null;
	}

	/**
	 * 获取单据的编码
	 *
	 * @param dynamicObj
	 *            要生成编码的单据
	 * @return 生成的编码
	 */
	public static String getNumber(DynamicObject dynamicObj) {
		// The code rule is chosen by the object's entity name, so the same helper numbers any
		// entity type passed in.
		return CodeRuleServiceHelper.getNumber(dynamicObj.getDataEntityType().getName(), dynamicObj, null);
	}
	

	/**
	 * True only for SUCCESS; any other status, or one that getEnum does not map, counts as not
	 * successful.
	 */
	public static boolean getResult(String status) {
		PASyncLogStatusEnum paSyncLogStatusEnum = PASyncLogStatusEnum.getEnum(status);
		if (paSyncLogStatusEnum != null) {
			return paSyncLogStatusEnum == PASyncLogStatusEnum.SUCCESS;
		}
		// 未知状态视为不成功
		return false;
	}
	
	/**
	 * 查找日期范围内的期间
	 * @param periodType  期间类型
	 * @param startPeriodDate 开始日期
	 * @param endPeriodDate 结束日期
	 * @return
	 */
	public static List<Long> getPeriodRangeListByDate(Long periodType, Date startPeriodDate,
			Date endPeriodDate) {
		
		// Matches periods of the given type lying wholly inside the range: for 1 Jan to 31 Mar, a
		// period from 15 Mar to 15 Apr is left out.
		QFilter periodFilter = new QFilter("periodtype", "=", periodType)
				.and(new QFilter("begindate", ">=", startPeriodDate))
				.and(new QFilter("enddate", "<=", endPeriodDate));
		// Results come back ordered by begin date, so the list runs from the earliest period to
		// the latest.
		List<Object> periodIdObjList = QueryServiceHelper.queryPrimaryKeys("bd_period", periodFilter.toArray(),
				"begindate", -1);
		if (!periodIdObjList.isEmpty()) {
			List<Long> periodIdList = new ArrayList<>(periodIdObjList.size());
			// Keys come back as Object and are turned into Long through their string form.
			periodIdObjList.forEach(obj -> periodIdList.add(Long.valueOf(String.valueOf(obj))));
			return periodIdList;
		}
		// No matching period gives null rather than an empty list.
		return null;
	}

	/**
	 * 利润分摊查询规则执行日志
	 */
    public static RuleExecutionLogDTO queryRuleExecLog(Long executionLogId, Long ruleStepId, BusinessRuleStepTypeEnum ruleStepType) {
        // A rule step log is identified by the execution log, the step id and the step type
        // together; at most one match is expected.
        QFilter logPkFilter = new QFilter("execution_logpk", "=", executionLogId);
        QFilter rulePkFilter = new QFilter("rule_pk", "=", ruleStepId);
        QFilter ruleTypeFilter = new QFilter("rule_type", "=", ruleStepType.getCode());
        DynamicObject[] collection = BusinessDataServiceHelper.load("pa_ruleexeclog", "id,sendrate,sendratetype,entryentity.org,entryentity.rate", new QFilter[]{
                logPkFilter, rulePkFilter, ruleTypeFilter});
        if (collection.length == 0) {
            return null;
        } else if (collection.length == 1) {
            DynamicObject dy = collection[0];
            RuleExecutionLogDTO logDTO = new RuleExecutionLogDTO();
            logDTO.setId(dy.getLong("id"));
            BigDecimal sendRate = dy.getBigDecimal("sendrate");
            // A missing or zero stored rate means the full amount, 1; otherwise it is read as a
            // percentage, so 25 becomes 0.25 and the division by 100 is always exact.
            if (sendRate == null || sendRate.compareTo(BigDecimal.ZERO) == 0)
                sendRate = BigDecimal.ONE;
            else
                sendRate = sendRate.divide(new BigDecimal("100"));
            logDTO.setSendRate(sendRate);
            logDTO.setSendRateType(SendRateTypeEnum.getSendRateTypeEnum(dy.getString("sendratetype")));
            DynamicObjectCollection entryEntity = dy.getDynamicObjectCollection("entryentity");
            Map<Long, BigDecimal> orgSendRateMap = new HashMap<>(16);
            // Builds the org-to-rate map from the entry rows; a repeated org keeps the last rate
            // read.
            for (DynamicObject orgSendRateDy : entryEntity) {
                orgSendRateMap.put(orgSendRateDy.getLong("org_id"), orgSendRateDy.getBigDecimal("rate"));
            }
            logDTO.setOrgToSendRate(orgSendRateMap);
            return logDTO;
        } else {
            // More than one matching rule log is an error reported to the caller rather than
            // choosing one.
            throw new KDBizException("found more than one rule step log id");
        }
    }
	
	
}
