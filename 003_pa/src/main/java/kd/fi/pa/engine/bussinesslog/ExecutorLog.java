package kd.fi.pa.engine.bussinesslog;

import java.io.Serializable;

/**
 * Context of one engine run handed to the actions: the execution log id, the current rule or
 * adjustment log id, and the messages an action leaves for the log (remark) and the user
 * (levitation message).
 */
public class ExecutorLog implements Serializable {
    /**
     * Fixed so serialized instances stay readable after compatible changes to the class.
     */
    private static final long serialVersionUID = 2690353788574389422L;

    /**
     * Id of the whole run's execution log; ruleExecutionLogId names the current rule or adjustment
     * log within it.
     */
    private Long logId;

    private Long ruleExecutionLogId;

    /**
     * Both messages stay null until an action sets them, so readers must allow for null.
     */
    private String remarkInfo;

    private String levitationMessage;

    /**
     * Each run gets its own instance, so parallel runs never share ids or messages.
     */
    public static ExecutorLog getInstance() {
        return new ExecutorLog();
    }

    public Long getLogId() {
        return logId;
    }

    public void setLogId(Long logId) {
        this.logId = logId;
    }

    public Long getRuleExecutionLogId() {
        return ruleExecutionLogId;
    }

    public void setRuleExecutionLogId(Long ruleExecutionLogId) {
        this.ruleExecutionLogId = ruleExecutionLogId;
    }

    public String getRemarkInfo() {
        return remarkInfo;
    }

    public void setRemarkInfo(String remarkInfo) {
        this.remarkInfo = remarkInfo;
    }

    public String getLevitationMessage() {
        return levitationMessage;
    }

    public void setLevitationMessage(String levitationMessage) {
        this.levitationMessage = levitationMessage;
    }
}
