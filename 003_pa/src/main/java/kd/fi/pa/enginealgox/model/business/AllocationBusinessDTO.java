/*
 * Bundles the three configuration objects an allocation run reads: the analysis model, the log
 * settings and the allocation rule. Each is fetched from a ConfigDTOManager under its
 * ConfigDTOEnum key. The constructor passes the manager to the superclass, then initBusiness reads
 * it back through getConfigDTOManager and stores the three results, which the getters simply
 * return.
 */
package kd.fi.pa.enginealgox.model.business;

import kd.fi.pa.enginealgox.model.config.AllocationRuleConfigDTO;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.ConfigDTOEnum;
import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;

public class AllocationBusinessDTO extends AbstractBusinessDTO {

    private AnalysisModelConfigDTO modelConfigDTO = null;
    private LogConfigDTO logConfigDTO = null;
    private AllocationRuleConfigDTO allocationRuleConfigDTO = null;

    public AllocationBusinessDTO(final ConfigDTOManager configDTOManager){
        super(configDTOManager);
        // initBusiness runs here, after super returns, because the explicit null field
        // initialisers run only once the superclass constructor finishes and would overwrite
        // anything set earlier; a null manager skips loading and leaves every getter null.
        if (configDTOManager != null) {
            initBusiness();
        }
    }

    @Override
    public final void initBusiness() {
        ConfigDTOManager configDTOManager = this.getConfigDTOManager();
        this.modelConfigDTO = configDTOManager.getConfig(ConfigDTOEnum.MODEL);
        this.logConfigDTO = configDTOManager.getConfig(ConfigDTOEnum.LOG);
        this.allocationRuleConfigDTO = configDTOManager.getConfig(ConfigDTOEnum.ALLOCATION);
    }

    public AnalysisModelConfigDTO getModelConfigDTO() {
        return modelConfigDTO;
    }

    public LogConfigDTO getLogConfigDTO() {
        return logConfigDTO;
    }

    public AllocationRuleConfigDTO getAllocationRuleConfigDTO() {
        return allocationRuleConfigDTO;
    }
}
