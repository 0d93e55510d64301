/*
 * Holds the model, log and derivation-rule configuration objects for a derivation run, each
 * fetched from a ConfigDTOManager by its ConfigDTOEnum key. The constructor stores the manager
 * through the superclass and then calls initBusiness, which reads it back with
 * getConfigDTOManager; the getters return what that call stored.
 */
package kd.fi.pa.enginealgox.model.business;

import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.ConfigDTOEnum;
import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;
import kd.fi.pa.enginealgox.model.config.DerivationRuleConfigDTO;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;

public class DerivationBusinessDTO extends AbstractBusinessDTO {

    private AnalysisModelConfigDTO modelConfigDTO = null;
    private LogConfigDTO logConfigDTO = null;
    private DerivationRuleConfigDTO derivationRuleConfigDTO = null;

    public DerivationBusinessDTO(final ConfigDTOManager configDTOManager) {
        super(configDTOManager);
        // Skipped for a null manager because initBusiness dereferences the manager without a
        // check; all three getters then return null.
        if (configDTOManager != null) {
            initBusiness();
        }
    }

    @Override
    public final void initBusiness() {
        ConfigDTOManager configDTOManager = this.getConfigDTOManager();
        this.modelConfigDTO = configDTOManager.getConfig(ConfigDTOEnum.MODEL);
        this.logConfigDTO = configDTOManager.getConfig(ConfigDTOEnum.LOG);
        this.derivationRuleConfigDTO = configDTOManager.getConfig(ConfigDTOEnum.DERIVATION);
    }

    public AnalysisModelConfigDTO getModelConfigDTO() {
        return modelConfigDTO;
    }

    public LogConfigDTO getLogConfigDTO() {
        return logConfigDTO;
    }

    public DerivationRuleConfigDTO getDerivationRuleConfigDTO() {
        return derivationRuleConfigDTO;
    }
}
