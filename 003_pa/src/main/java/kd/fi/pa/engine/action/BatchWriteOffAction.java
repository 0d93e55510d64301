/*
 * Runs a batch write-off for one org and period. It reads the date range from the execution log,
 * queries the model's detail table for rows that match the common dimension filters and the
 * write-off filter, and hands the rows it finds to PAExecutorHelper.processResultData. An empty
 * query result is recorded on the executor log and raised as a business exception.
 */
package kd.fi.pa.engine.action;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.pa.dto.BusinessExecutionParamDTO;
import kd.fi.pa.engine.bussinesslog.ExecutorLog;
import kd.fi.pa.engine.exception.PABusinessErrorCodeBox;
import kd.fi.pa.engine.exception.PABusinessException;
import kd.fi.pa.engine.model.BatchWriteOffRule;
import kd.fi.pa.engine.model.IRule;
import kd.fi.pa.helper.PAExecutorHelper;
import kd.fi.pa.helper.PALogHelper;
import kd.fi.pa.model.anamodel.AnalysisModelTable;

/**
 * <p>
 * 批量冲销动作
 * </p>
 *
 */
public class BatchWriteOffAction implements IPaAction {

	private static final Log logger = LogFactory.getLog(BatchWriteOffAction.class);

	/**
	 * The rule must be a BatchWriteOffRule; any other IRule fails on the cast.
	 */
	@Override
	public void execute(IRule rule, ExecutorLog executorLog) {
		BatchWriteOffRule currentRule = (BatchWriteOffRule)rule;
		logger.info("[FI-PA] Start the writeOff task");
		long logId = executorLog.getLogId();
		//获取规则执行日志中存放的基本数据
		Long currentPeriodId = currentRule.getCurrentPeriodId();
		// The start and end dates come from the condition stored with this execution log, not from
		// the rule.
		BusinessExecutionParamDTO paramDTO = PALogHelper.getExecutionLogCondition(logId);
		Date startDate = paramDTO.getStartDate();
		Date endDate = paramDTO.getEndDate();
		Long orgId = currentRule.getOrgId();
		DynamicObject analysisModel = currentRule.getAnalysisModel();
		AnalysisModelTable analysisModelTable = new AnalysisModelTable(analysisModel);
		String detailEntityNumber = analysisModelTable.buildDetailEntityNum();
		DynamicObjectCollection dimensionEntry = analysisModel.getDynamicObjectCollection("dimension_entry");
		//查询明细数据模型数据是否存在
		Map<String, Object> param = new HashMap<>(10);
		param.put("periodId", currentPeriodId);
		param.put("orgId", orgId);
		param.put("accounts", null);
		param.put("isAccount", Boolean.FALSE);
		param.put("startDate", startDate);
		param.put("endDate", endDate);
		// The common dimension filter is narrowed with the shared write-off filter before the
		// detail table is queried.
		QFilter commonFilter = PAExecutorHelper.processCommonFilters(param, dimensionEntry).and(PAExecutorHelper.getCommonOffFilter());
		DynamicObject[] dys = PAExecutorHelper.processModelDataSet(detailEntityNumber, commonFilter);
		// With no rows, the message is put in both the remark and the floating message of the log
		// before the exception is thrown.
		if (dys.length == 0) {
			String msg = ResManager.loadKDString("查询冲销数据异常：根据条件查询不到模型表数据或模型表数据未经业务处理。", "BatchWriteOffAction_0", "fi-pa-business",
					new Object[0]);
			executorLog.setRemarkInfo(msg);
			executorLog.setLevitationMessage(msg);
			logger.error("[FI-PA] BatchWriteOff error! msg=%s", msg);
			throw new PABusinessException(PABusinessErrorCodeBox.BUSINESS, msg);
		}
		// The matched rows are passed on with the log id, model and detail entity name; the last
		// argument is null.
		PAExecutorHelper.processResultData(logId, analysisModel, detailEntityNumber, dys, null);
	}

}
