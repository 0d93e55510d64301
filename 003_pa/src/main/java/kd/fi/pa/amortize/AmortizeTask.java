/*
 * Splits a batch of amortization documents by analysis model and starts one AmortizeThread per
 * model through PAWorkTaskManager. Models that already hold a ModelTaskLock are skipped and
 * reported as FAIL_CODE results with an empty message. The returned list therefore describes only
 * skipped models; outcomes of started threads are not collected here.
 */
package kd.fi.pa.amortize;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.pa.engine.lock.ModelTaskLock;
import kd.fi.pa.engine.task.PAWorkTaskManager;
import kd.fi.pa.enums.ExecutionModeEnum;

public class AmortizeTask implements Serializable {
    private static final Log logger = LogFactory.getLog(AmortizeTask.class);

    private static final long serialVersionUID = 3874425978398815979L;
    private static final int THREAD_SIZE = 10;
    private final DynamicObject[] dataEntities;
    private final ExecutionModeEnum execModel;

    public AmortizeTask(ExecutionModeEnum execModel, DynamicObject[] dataEntities) {
        this.execModel = execModel;
        this.dataEntities = dataEntities;
    }
    /**
     * 任务执行
     * @return 被锁定模型的失败结果
     */
    public List<AmortizeThreadResult> execute() {
        List<AmortizeThreadResult> resultList = new ArrayList<>();

        // Grouping by model.id means all documents of one model run together in one thread.
        Map<Object,List<DynamicObject>> groupByModel = Arrays.stream(dataEntities).collect(Collectors.groupingBy(dy -> dy.get("model.id")));
        for (Map.Entry<Object, List<DynamicObject>> entry : groupByModel.entrySet()) {
            Object modelId = entry.getKey();
            List<DynamicObject> amortizeDynList = entry.getValue();

            //模型已被锁定时跳过
            ModelTaskLock modelDLock = ModelTaskLock.create((Long) modelId,"");
            // The model id must be a Long for this cast; a model with an existing lock is skipped
            // rather than started again.
            if (modelDLock.existsLock()){
                // 0L equals AmortizeThreadResult.FAIL_CODE.
                AmortizeThreadResult nthreadResult = new AmortizeThreadResult(0L,"");
                resultList.add(nthreadResult);
                continue;
            }

            AmortizeThread t = new AmortizeThread(execModel, amortizeDynList);
            logger.info("[FI-PA]: AmortizeTask -- start thread for the model whitch id is  " + modelId);
            // 通过工作线程执行
            PAWorkTaskManager.getInstance().execute(t);
        }

        return resultList;
    }
}
