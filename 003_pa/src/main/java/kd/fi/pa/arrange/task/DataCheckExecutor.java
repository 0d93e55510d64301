/*
 * Runs a data-check node. exec validates and registers the node, then queues this object on a
 * thread pool, where run asks the remote createDataCheckRuleTask service to check the node's
 * organisations, period, model and rules. A successful reply carries a batch number, and the
 * highest check result among that batch's reports is stored on the node log and the node.
 * onComplete then decides between pending and continuing, while any failure ends the node through
 * onExceptionEnd.
 */
package kd.fi.pa.arrange.task;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.fi.pa.arrange.model.ProcessInstance;
import kd.fi.pa.arrange.model.ProcessNode;

/**
 * @description: 数据检查任务操作
 */
public class DataCheckExecutor extends AbstractTaskExecutor {
    public DataCheckExecutor(ProcessInstance instance, ProcessNode processNode) {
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
            // run executes on a pool thread, so exec returns true as soon as the task is queued,
            // not when the check finishes.
            ThreadPools.executeOnce(DataCheckExecutor.class.getName(), this);
            return true;
        } catch (Exception e) {
            //异常发生
            onExceptionEnd(e.getMessage());
            // After the node is ended, the error is rethrown with the stack trace as its message.
            throw new KDBizException("[FI-PA-PROESSEXECUTOR]:" + Arrays.toString(e.getStackTrace()));
        }
    }

    @Override
    public void run() {
        try {
        Map<String, Object> dataParamMap = new HashMap<>(10);
        dataParamMap.put("orgIdSet", processNode.getOrgIds());
        dataParamMap.put("periodId", processNode.getPeriodId());
        dataParamMap.put("analysisModelId", processNode.getAnalysisModelId());
        dataParamMap.put("taskExecType", instance.getExecuteTypeEnum().getCode());
        dataParamMap.put("checkRuleIds", processNode.getCheckRuleIds());
        ErrorCode result = (ErrorCode) DispatchServiceHelper.invokeBizService("macc", "faf", "FAFDataCheckRuleService", "createDataCheckRuleTask", new Object[]{dataParamMap});
        // Only the code "success" counts; any other code's message becomes the node's failure
        // text.
        if (!"success".equals(result.getCode())) {
            onExceptionEnd(result.getMessage());
        } else {
            // On success, the reply's message field carries the batch number of the created
            // checks.
            String batchNo = result.getMessage();
            //根据批次号查询数据校验报告，取最大的检查结果
            Map<Object, DynamicObject> reportMap = BusinessDataServiceHelper.loadFromCache("faf_datacheckreport", new QFilter[]{new QFilter("batchno", "=", batchNo)});
            // Highest check result across all reports of the batch, for example ["1","3","2"]
            // gives "3". Each value must parse as an integer, or the node ends with an exception. With no reports the
            // result is " ", which never triggers the pending path.
            Optional<String> max = reportMap.values().stream().map(x -> Integer.parseInt(x.getString("checkresult"))).sorted(Comparator.reverseOrder()).map(String::valueOf).findFirst();
            //更新节点日志
            nodeLogDyn.set("batchno", batchNo);
            nodeLogDyn.set("checkresult", max.orElse(" "));
            // The result is stored on the node as well because onComplete reads it from the node,
            // not from the log.
            processNode.setCheckResult(max.orElse(" "));
            onComplete();
        }
        } catch (Exception e) {
            //异常发生
            onExceptionEnd(e.getMessage());
        }
    }

}
