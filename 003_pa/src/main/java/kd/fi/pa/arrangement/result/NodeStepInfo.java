package kd.fi.pa.arrangement.result;

import java.io.Serializable;

/**
 * One step of a business rule as the designer shows it on a node.
 */
public class NodeStepInfo implements Serializable {

    public static final long serialVersionUID = 1L;

    // 步骤名称
    private String stepName;
    // 步骤类型（处理类型编码）
    private String stepType;
    // 步骤执行状态 ExecutionStatusEnum
    private String stepStatus;

    public String getStepName() {
        return stepName;
    }

    public void setStepName(String stepName) {
        this.stepName = stepName;
    }

    /**
     * This is the processing type code, not a display name.
     */
    public String getStepType() {
        return stepType;
    }

    public void setStepType(String stepType) {
        this.stepType = stepType;
    }

    /**
     * This holds an ExecutionStatusEnum value as text.
     */
    public String getStepStatus() {
        return stepStatus;
    }

    public void setStepStatus(String stepStatus) {
        this.stepStatus = stepStatus;
    }
}
