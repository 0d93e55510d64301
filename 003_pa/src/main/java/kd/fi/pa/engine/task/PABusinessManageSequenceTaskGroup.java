/*
 * Keeps the group's statistic status in step with its stages. Statistics are initialised when the
 * job initialises. The parent records each stage first. Then a finished stage ends the statistics
 * with the result message, and a failed or terminated stage marks them with an error. Errors
 * reported during the run go to onTaskError.
 */
package kd.fi.pa.engine.task;

import java.io.Serializable;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 业务全局管理任务：按顺序运行一次提交的全部业务处理任务（每个执行日志一个）。一个业务任务失败不影响其余任务，
 * 其进度与结果汇总到本任务的统计状态中，供执行界面按任务KEY查询。
 */
public class PABusinessManageSequenceTaskGroup extends AbstractBusinessSequenceTaskGroup {

    private static final Log logger = LogFactory.getLog(PABusinessManageSequenceTaskGroup.class);

    public PABusinessManageSequenceTaskGroup(Serializable taskKey, Serializable version) {
        super(taskKey, version, new BusinessTaskResultProcessor());
        // Errors are reported to onTaskError, which logs them and keeps the latest one in
        // this.exception.
        this.exceptionListener = this::onTaskError;
        this.updateReference = false;
        this.throwException = false;
    }

    @Override
    public void initializeTaskJob() {
        // Statistics are initialised before the parent's own initialisation runs.
        initTaskStatistics();
        super.initializeTaskJob();
    }

    @Override
    protected void updateTaskStageCode(int newStageCode) {
        super.updateTaskStageCode(newStageCode);
        switch (newStageCode) {
            case STAGE_FINISHED:
                // The message is null when no result was set.
                endTaskStatistics(taskResult == null ? null : taskResult.getMsg());
                break;
            case STAGE_FAILED:
            case STAGE_TERMINATED:
                // The failure message comes from BusinessTaskResult's static getErrorMsg, not from
                // this group's result.
                errorTaskStatistics(BusinessTaskResult.getErrorMsg());
                break;
            default:
                break;
        }
    }

    private boolean onTaskError(Throwable exception) {
        logger.error(String.format("[FI-PA] TaskExecute Error PABusinessManageSequenceTaskGroup Msg=%s", exception.getMessage()), exception);
        this.exception = exception;
        return true;
    }
}
