/*
 * A log configuration with no execution log id, so the parent loads nothing when built; callers
 * fill the basic fields through initLogBasic and may set a generation limit, which is -1 until
 * set.
 */
package kd.fi.pa.enginealgox.model.config;

import kd.fi.pa.dto.BusinessExecutionParamDTO;

public class GenerateLogConfigDTO extends LogConfigDTO {
    private static final long serialVersionUID = 6989072141122579181L;

    /**
     * 限制生成的数量
     */
    private int limitNum = -1;

    /**
     * Passing null makes LogConfigDTO skip initConfig, so no log condition is queried here.
     */
    public GenerateLogConfigDTO() {
        super(null);
    }

    @Override
    public void initLogBasic(BusinessExecutionParamDTO executionLogConditionDTO) {
        super.initLogBasic(executionLogConditionDTO);
    }

    public int getLimitNum() {
        return limitNum;
    }

    public void setLimitNum(int limitNum) {
        this.limitNum = limitNum;
    }
}
