package kd.fi.pa.engine.task;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Folds the results of a group's sub-tasks into the group's result: failed when any sub-task
 * failed (with their messages), success with a tip when any left one, success otherwise.
 */
public class BusinessTaskResultProcessor implements Serializable {

    private static final long serialVersionUID = -8026317458521419632L;

    /**
     * Linked sets keep first-seen order and drop repeats, so ten sub-tasks failing with one
     * message report it once.
     */
    private final Set<String> failMessages = new LinkedHashSet<>();

    private final Set<String> tipMessages = new LinkedHashSet<>();

    private boolean failed;

    private boolean withTips;

    /**
     * A null result (a sub-task that produced none) changes nothing.
     */
    public synchronized void processWorkTaskResult(int taskIndex, IDataWorkTask<BusinessTaskResult> workTask,
                                                   BusinessTaskResult result) {
        // Success codes need no record: plain success is the result when nothing failed or left a
        // tip.
        if (result == null || result.getCode() == null) {
            return;
        }
        long code = result.getCode();
        if (code == BusinessTaskResult.FAIL_CODE) {
            failed = true;
            if (result.getMsg() != null) {
                failMessages.add(result.getMsg());
            }
        } else if (code == BusinessTaskResult.SUCCESS_TIPS_CODE) {
            withTips = true;
            if (result.getMsg() != null) {
                tipMessages.add(result.getMsg());
            }
        }
    }

    /**
     * Synchronized with processWorkTaskResult, so results fed from several threads fold
     * consistently.
     */
    public synchronized BusinessTaskResult getBasicResult() {
        // Failure wins: tips are dropped from a failed result, and messageless failures get the
        // generic monitor hint.
        if (failed) {
            return new BusinessTaskResult(BusinessTaskResult.FAIL_CODE,
                    failMessages.isEmpty() ? BusinessTaskResult.getErrorMsg() : String.join("; ", failMessages));
        }
        if (withTips) {
            return new BusinessTaskResult(BusinessTaskResult.SUCCESS_TIPS_CODE,
                    tipMessages.isEmpty() ? null : String.join("; ", tipMessages));
        }
        return BusinessTaskResult.succeed();
    }
}
