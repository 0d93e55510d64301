/*
 * Builds a single write-off rule from an execution log by copying three of its fields into a new
 * instance. Building from a record id is refused by the base class.
 */
package kd.fi.pa.engine.model;

import kd.fi.pa.dto.ExecutionLogDTO;

/**
 * 单次冲销规则：冲销一次执行（执行日志）写入的数据。id 为调整单（单张调整冲销）或业务规则（单规则冲销）的主键。
 */
public class OnceWriteOffRule extends AbstractRule {

    private static final long serialVersionUID = 6169718473713716640L;

    /**
     * 调整单或业务规则主键
     */
    private Long id;

    /**
     * 冲销类型，见 WriteOffTypeEnum
     */
    private char writeOffType;

    /**
     * 被冲销的执行日志主键
     */
    private Long executorLogId;

    @Override
    public OnceWriteOffRule createModel(ExecutionLogDTO executionLog) {
        OnceWriteOffRule rule = new OnceWriteOffRule();
        // The current row's business rule id fills id, whichever write-off type applies.
        rule.setId(executionLog.getCurrentRowBusinessRuleId());
        rule.setWriteOffType(executionLog.getWriteOffType());
        // The log's edit log id is taken as the id of the execution log being written off.
        rule.setExecutorLogId(executionLog.getEditLogId());
        return rule;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public char getWriteOffType() {
        return writeOffType;
    }

    public void setWriteOffType(char writeOffType) {
        this.writeOffType = writeOffType;
    }

    public Long getExecutorLogId() {
        return executorLogId;
    }

    public void setExecutorLogId(Long executorLogId) {
        this.executorLogId = executorLogId;
    }
}
