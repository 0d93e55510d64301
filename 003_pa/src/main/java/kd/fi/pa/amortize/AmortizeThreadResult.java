/*
 * Carries the outcome of an amortization run as a numeric code, a message and an optional message
 * number. failed turns an exception into a FAIL_CODE result. Lock exceptions and
 * PABusinessException instances with a BUSINESS error code keep their own message. Any other
 * exception gets a localized hint to search the monitor platform for the task error.
 */
package kd.fi.pa.amortize;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.pa.engine.exception.PABusinessErrorCodeBox;
import kd.fi.pa.engine.exception.PABusinessException;
import kd.fi.pa.engine.exception.PALockException;

public class AmortizeThreadResult implements Serializable {

    private static final long serialVersionUID = 7636424308524381168L;

    /** 失败码 **/
    public static final long FAIL_CODE = 0;

    /** 正确码 **/
    public static final long SUCCESS_CODE = 1;

    /** 提示码 **/
    public static final long SUCCESS_TIPS_CODE = 2;

    /**
     * code:为0 代表失败，为1 代表成功，为2 代表提示
     */
    private Long code;
    /**
     * msg:错误消息
     */
    private String msg;

    /**
     * msgCode:相关提示消息号
     */
    private String msgCode;

    /**
     * This two-argument form leaves msgCode null.
     */
    public AmortizeThreadResult(Long code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public AmortizeThreadResult(Long code, String msg, String msgCode) {
        this.code = code;
        this.msg = msg;
        this.msgCode = msgCode;
    }

    public static AmortizeThreadResult failed(Throwable exception) {
        if (exception instanceof PALockException) {
            PALockException lockException = (PALockException) exception;
            return new AmortizeThreadResult(FAIL_CODE, lockException.getMessage());
        } else if (exception instanceof PABusinessException) {
            PABusinessException paBusinessException = (PABusinessException) exception;
            // A PABusinessException whose code does not match BUSINESS falls through to the
            // generic message.
            if (PABusinessErrorCodeBox.BUSINESS.match(paBusinessException)) {
                return new AmortizeThreadResult(FAIL_CODE, paBusinessException.getMessage());
            }
        }

        // Reached by every other exception, including null, since instanceof is false for null.
        return new AmortizeThreadResult(FAIL_CODE, getErrorMsg());
    }

    public Long getCode() {
        return code;
    }

    public void setCode(Long code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getMsgCode() {
        return msgCode;
    }

    public void setMsgCode(String msgCode) {
        this.msgCode = msgCode;
    }

    public static String getErrorMsg(){
        // The text is loaded through ResManager under key BusinessTaskResult_0 in resource group
        // fi-pa-business, so it follows the current language.
        return ResManager.loadKDString("请在monitor平台中搜索“[FI-PA] TaskExecute Error”查看原因", "BusinessTaskResult_0", "fi-pa-business");
    }

    @Override
    public String toString() {
        return "AmortizeTaskResult{" +
                "code=" + code +
                ", msg='" + msg + '\'' +
                ", msgCode='" + msgCode + '\'' +
                '}';
    }
}
