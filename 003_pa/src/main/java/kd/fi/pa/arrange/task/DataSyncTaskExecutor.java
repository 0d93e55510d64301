/*
 * Starts a data-sync node. After validate and registerTask, run is queued on a thread pool, reads
 * the analysis model's organisation and period dimension numbers, counts the model's enabled sync
 * schemas and calls the remote createSyncDataTask service. Unlike the data-check executor, it
 * never calls onComplete. On success it stores the returned request id and the expected task count
 * on the node log, a refused request suspends the node, and an exception ends it.
 */
package kd.fi.pa.arrange.task;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.fi.pa.arrange.model.ProcessInstance;
import kd.fi.pa.arrange.model.ProcessNode;
import kd.fi.pa.enums.DimensionNecessityEnum;

/**
 * @description: 数据同步任务
 */
public class DataSyncTaskExecutor extends AbstractTaskExecutor {
    private static final Log logger = LogFactory.getLog(DataSyncTaskExecutor.class);

    public DataSyncTaskExecutor(ProcessInstance instance, ProcessNode processNode) {
        this.instance = instance;
        this.processNode = processNode;
    }

    @Override
    public boolean exec() {
        try {
            if (!validate()) {
                return false;
            }
            if (!registerTask()) {
                return false;
            }
            ThreadPools.executeOnce(DataSyncTaskExecutor.class.getName(), this);
            return true;
        } catch (Exception e) {
            onExceptionEnd(e.getMessage());
            throw new KDBizException("[FI-PA-PROESSEXECUTOR]:" + Arrays.toString(e.getStackTrace()));
        }
    }

    @Override
    public void run() {
        try {
        //查询组织、期间、分析维度编码
        DynamicObject analysisModel = BusinessDataServiceHelper.loadSingle(processNode.getAnalysisModelId(), "pa_analysismodel");
        DynamicObjectCollection dimEntry = analysisModel.getDynamicObjectCollection("dimension_entry");
        String orgDimNumber = null;
        String periodDimNumber = null;
        // Dimension numbers are chosen by necessity type; when several rows share a type the last
        // one wins, and a missing type leaves null in the request.
        for (DynamicObject dim : dimEntry) {
            if (DimensionNecessityEnum.ORG.getCode().equals(dim.get("necessity_dim"))) {
                orgDimNumber = dim.getDynamicObject("dimension").getString("number");
                continue;
            }
            if (DimensionNecessityEnum.PERIOD.getCode().equals(dim.get("necessity_dim"))) {
                periodDimNumber = dim.getDynamicObject("dimension").getString("number");
            }
        }
        Long nodeLogId = processNode.getNodeLogId();

        QFilter qFilter = new QFilter("analysismodel", "=", processNode.getAnalysisModelId())
                .and("enable", "=", "1");
        // Only the count of enabled schemas is used, for the expected task count below.
        long schemaSize = QueryServiceHelper.query("pa_syncdataschema", "id", qFilter.toArray()).size();
        Map<String, Object> syncDataParamMap = new HashMap<>(10);
        syncDataParamMap.put("orgIdSet", processNode.getOrgIds());
        // The period comes from the instance here, whereas the data-check executor takes it from
        // the node.
        syncDataParamMap.put("periodId", instance.getPeriod());
        syncDataParamMap.put("orgDimNumber", orgDimNumber);
        syncDataParamMap.put("periodDimNumber", periodDimNumber);
        syncDataParamMap.put("analysisModelId", processNode.getAnalysisModelId());
        syncDataParamMap.put("nodeLogId", nodeLogId);
        syncDataParamMap.put("taskExecType", instance.getExecuteTypeEnum().getCode());
        ErrorCode result = (ErrorCode) DispatchServiceHelper.invokeBizService("macc", "faf", "FAFFetchDataScheduleService", "createSyncDataTask", new Object[]{syncDataParamMap});
        logger.info("[FI-PA-dataSyncTask]:" + result.toString());
        if (!"success".equals(result.getCode())) {
            //创建同步任务失败，暂挂该节点
            onPendingSendMessage(result.getMessage());
        } else {
            // The reply message must parse as a number; a non-numeric value throws and ends the
            // node through the catch block.
            processNode.setRequestId(Long.valueOf(result.getMessage()));
            // Expected tasks equal organisations × (enabled schemas + 1); for example, 3
            // organisations and 2 schemas give 3 × 3 = 9.
            nodeLogDyn.set("taskcount", processNode.getOrgIds().size() * (schemaSize + 1));
            // 更新节点日志requestid字段
            nodeLogDyn.set("requestid", Long.valueOf(result.getMessage()));
            // Only the request id and task count are saved here, and the node stays EXECUTING
            // after run returns.
            SaveServiceHelper.update(nodeLogDyn);
        }
        } catch (Exception e) {
            logger.error("[FI-PA-dataSyncTask]:" + Arrays.toString(e.getStackTrace()));
            onExceptionEnd(e.getMessage());
        }
    }

}
