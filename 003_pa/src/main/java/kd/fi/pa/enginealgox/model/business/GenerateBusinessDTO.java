/*
 * Gathers the model, log and generate-rule configuration objects for a generate run, fetching each
 * from a ConfigDTOManager by its ConfigDTOEnum key during construction. Unlike the allocation and
 * derivation DTOs, it also exposes setters, so a caller can supply or replace any of the three
 * after construction, for instance when it was built with a null manager.
 */
package kd.fi.pa.enginealgox.model.business;

import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.ConfigDTOEnum;
import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;
import kd.fi.pa.enginealgox.model.config.GenerateRuleConfigDTO;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;

public class GenerateBusinessDTO extends AbstractBusinessDTO {

    private AnalysisModelConfigDTO modelConfigDTO = null;
    private LogConfigDTO logConfigDTO = null;
    private GenerateRuleConfigDTO generateRuleConfigDTO = null;
    public GenerateBusinessDTO(ConfigDTOManager configDTOManager) {
        super(configDTOManager);
        // A null manager leaves all three fields null until the setters fill them.
        if (configDTOManager != null) {
            initBusiness();
        }
    }

    @Override
    public final void initBusiness() {
        ConfigDTOManager configDTOManager = this.getConfigDTOManager();
        this.modelConfigDTO = configDTOManager.getConfig(ConfigDTOEnum.MODEL);
        this.logConfigDTO = configDTOManager.getConfig(ConfigDTOEnum.LOG);
        this.generateRuleConfigDTO = configDTOManager.getConfig(ConfigDTOEnum.GENERATE);
    }

    public AnalysisModelConfigDTO getModelConfigDTO() {
        return modelConfigDTO;
    }

    public void setModelConfigDTO(AnalysisModelConfigDTO modelConfigDTO) {
        this.modelConfigDTO = modelConfigDTO;
    }

    public LogConfigDTO getLogConfigDTO() {
        return logConfigDTO;
    }

    public void setLogConfigDTO(LogConfigDTO logConfigDTO) {
        this.logConfigDTO = logConfigDTO;
    }

    public GenerateRuleConfigDTO getGenerateRuleConfigDTO() {
        return generateRuleConfigDTO;
    }

    public void setGenerateRuleConfigDTO(GenerateRuleConfigDTO generateRuleConfigDTO) {
        this.generateRuleConfigDTO = generateRuleConfigDTO;
    }
}
