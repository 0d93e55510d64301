/*
 * Pairs the largest sub-task id with the entry rows found for sub-tasks during detail-level
 * tracing. Both values are set only through the constructor, and the list reference is returned
 * unchanged.
 */
package kd.fi.pa.review.dto;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 【明细】数据追溯，通过子任务id对应的所有分录
 *
 */
public class FilterSubExecLogIdDetailsResult {

    //最大子任务id
    private long maxSubExecLogId;

    //子任务id对应的分录
    private List<DynamicObject> details;

    public FilterSubExecLogIdDetailsResult(long maxSubExecLogId, List<DynamicObject> details) {
        this.maxSubExecLogId = maxSubExecLogId;
        this.details = details;
    }

    public long getMaxSubExecLogId() {
        return maxSubExecLogId;
    }

    public List<DynamicObject> getDetails() {
        return details;
    }
}
