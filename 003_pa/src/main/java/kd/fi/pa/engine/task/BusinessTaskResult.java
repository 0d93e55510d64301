package kd.fi.pa.engine.task;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.pa.common.enums.PASyncLogStatusEnum;
import kd.fi.pa.engine.exception.PABusinessErrorCodeBox;
import kd.fi.pa.engine.exception.PABusinessException;
import kd.fi.pa.engine.exception.PALockException;

/**
 * Outcome of a business task; code is 0 for failure, 1 for success and 2 for a success that
 * leaves a tip (counted as waiting by the task groups).
 */
public class BusinessTaskResult implements Serializable {

    private static final long serialVersionUID = -2135869212734312151L;

    /** 失败码 **/
    public static final long FAIL_CODE = 0L;

    /** 正确码 **/
    public static final long SUCCESS_CODE = 1L;

    /** 提示码 **/
    public static final long SUCCESS_TIPS_CODE = 2L;

    /**
     * Boxed and may be null; getLogResultStatus treats null as failure.
     */
    private final Long code;

    private final String msg;

    public BusinessTaskResult(Long code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public static BusinessTaskResult succeed() {
        return new BusinessTaskResult(SUCCESS_CODE, null);
    }

    /**
     * Lock errors and business-coded errors keep their own message for the user; any other error
     * gets the hint to search the monitor log.
     */
    public static BusinessTaskResult failed(Throwable exception) {
        // Lock errors pass their own message to the user as it is.
        if (exception instanceof PALockException) {
            return new BusinessTaskResult(FAIL_CODE, exception.getMessage());
        }
        // Only the BUSINESS code shows its message; SYSTEM and other errors get the generic hint,
        // with detail left to the log.
        if (exception instanceof PABusinessException && PABusinessErrorCodeBox.BUSINESS.match(exception)) {
            return new BusinessTaskResult(FAIL_CODE, exception.getMessage());
        }
        return new BusinessTaskResult(FAIL_CODE, getErrorMsg());
    }

    public static String getErrorMsg() {
        // Loaded through ResManager so the hint follows the user's language; key and resource
        // project select the translation.
        return ResManager.loadKDString("请在monitor平台中搜索“[FI-PA] TaskExecute Error”查看原因", "BusinessTaskResult_0", "fi-pa-business");
    }

    public Long getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * Status written to the execution logs: a failure is FAILURE, a success with or without a tip
     * is SUCCESS.
     */
    public String getLogStatus() {
        return getLogResultStatus() ? PASyncLogStatusEnum.SUCCESS.getCodeString() : PASyncLogStatusEnum.FAILURE.getCodeString();
    }

    public boolean getLogResultStatus() {
        // The null check must come first, since comparing with FAIL_CODE unboxes code; both
        // success codes count as success.
        return code != null && code != FAIL_CODE;
    }

    @Override
    public String toString() {
        return "BusinessTaskResult{code=" + code + ", msg='" + msg + "'}";
    }
}
