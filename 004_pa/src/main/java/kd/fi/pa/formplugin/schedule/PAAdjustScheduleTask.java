/*
 * Runs as a scheduled job that applies pending data adjustments. It queries pa_dataadjust bills
 * with billstatus E and adjuststatus 0 or 1, skips those whose model is an old version, uses
 * ClickHouse or has a closed period, and groups the rest by analysis system, model, organization,
 * period type and period. Each group is sent as one adjustment execution to the execute engine
 * service. A failure in one group is logged and recorded without stopping the others, and the
 * failed group keys are logged together at the end.
 */
package kd.fi.pa.formplugin.schedule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.engine.service.EngineServiceFactory;
import kd.fi.pa.engine.service.ExecuteEngineService;
import kd.fi.pa.enums.ExecutionModeEnum;
import kd.fi.pa.enums.ExecutionTypeEnum;
import kd.fi.pa.formplugin.util.ValidatorTipsUtil;
import kd.fi.pa.model.anamodel.AnalysisModelTable;
import kd.fi.pa.servicehelper.PeriodServiceHelper;
import kd.fi.pa.utils.ExecutionLogUtil;

/**
 * 调整定时任务
 */
public class PAAdjustScheduleTask extends AbstractTask {
	private static final Log logger = LogFactory.getLog(PAAdjustScheduleTask.class);



	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		logger.info("[FI-PA] PA定时调整开始，定时入参："+map);
		QFilter filter = new QFilter("billstatus","=","E").and("adjuststatus","in",new String[]{"0","1"});
		DynamicObjectCollection dyoCol = QueryServiceHelper.query("pa_dataadjust",
				"id,analysissystem,analysismodel,createorg,periodbasetype,period,billno",
				filter.toArray());
		// A null or empty result only logs that there is nothing to adjust.
		if(dyoCol != null && dyoCol.size()>0){
			//以分析体系+模型+组织+期间类型+期间作为组合
			Map<String,List<DynamicObject>> dyoMap = new HashMap<>(16);
			// idMap shares dyoMap's keys and collects the bill ids of each group, which go into
			// the execution log so that the whole group is handled in one run.
			Map<String,List<Long>> idMap = new HashMap<>(16);
			for(DynamicObject dyo : dyoCol){
				String analysisSystemId = String.valueOf(dyo.get("analysissystem"));
				Object analysisModelId = dyo.get("analysismodel");
				Object createOrgId = dyo.get("createorg");
				Object periodBaseType = dyo.get("periodbasetype");
				Object periodId = dyo.get("period");
				// A non-empty message from isModelNewVersion marks the model as an old version.
				// The Long casts here and below assume the queried ids come back as Long values.
				String modelNewVersionMsg = ValidatorTipsUtil.isModelNewVersion((Long) analysisModelId);
				if (StringUtils.isNotEmpty(modelNewVersionMsg)) {
					logger.info(String.format("[FI-PA] PA-定时调整： 模型ID为 {%s} 是旧模型,不允许调整.", analysisModelId));
					continue;
				}
				AnalysisModelTable analysisModelTable = new AnalysisModelTable((Long) analysisModelId);
				if (analysisModelTable.isUseCk()) {
					logger.info(String.format("[FI-PA] PA-定时调整： 模型ID为 {%s} 的数据库类型是ClickHouse，不允许调整。", analysisModelId));
					continue;
				}
				//如果期间已关闭,不准调整
				boolean isOpenPeriod = PeriodServiceHelper.checkSingle((Long)analysisModelId, (Long)createOrgId, (Long) periodId);
				if (!isOpenPeriod) {
					logger.info(String.format("[FI-PA] PA-定时调整： 组织ID为 {%s} 的期间- {%s} 已关闭, 不允许调整.", createOrgId, periodId));
					continue;
				}

				// The key joins the five values with '|' plus a trailing separator. For example,
				// system 10, model 20, org 30, period type 1 and period 40 give "10|20|30|1|40|",
				// and bills sharing all five values land in the same group.
				StringBuilder stringBuilder = new StringBuilder();
				stringBuilder.append(analysisSystemId).append('|');
				stringBuilder.append(analysisModelId).append('|');
				stringBuilder.append(createOrgId).append('|');
				stringBuilder.append(periodBaseType).append('|');
				stringBuilder.append(periodId).append('|');
				List<DynamicObject> dyoList = dyoMap.computeIfAbsent(stringBuilder.toString(), k -> new ArrayList<>(8));
				dyoList.add(dyo);
				List<Long> idList = idMap.computeIfAbsent(stringBuilder.toString(), k -> new ArrayList<>(8));
				idList.add(dyo.getLong("id"));
			}
			List<String> errorList = new ArrayList<>(8);
			for(Map.Entry<String,List<DynamicObject>> entry:dyoMap.entrySet()){
				try {
					// The log is built from the group's first bill, which stands for the values
					// the group shares, plus the ids of all bills in the group, the system
					// execution type and adjust mode.
					ExecutionLogDTO executionLog = ExecutionLogUtil.buildLogDTOByPlainObject(
							entry.getValue().get(0), ExecutionTypeEnum.SYSTEM.getCode(),
							idMap.get(entry.getKey()), ExecutionModeEnum.adjust);
					ExecuteEngineService executeEngineService = EngineServiceFactory.getExecuteEngineService();
					executeEngineService.work(executionLog);
				}catch (Exception ex){
					logger.error(ex);
					// The failing key is kept for the single summary error logged after the loop.
					errorList.add(entry.getKey());
				}
			}
			if(!errorList.isEmpty()){
				logger.error(String.format("[FI-PA] PA定时调整执行存在失败的组：%s",String.join("&&",errorList)));
			}
		}else{
			logger.info("[FI-PA] PA定时调整暂无调整单需要调整。");
		}
	}
}
