/*
 * Builds the AlgoX sender inputs for a derivation job once, at construction, using a
 * DerivationSenderBuildExecutor over the derivation rule and analysis model with the log settings
 * passed through. The resulting array is final and exposed through a single getter.
 */
package kd.fi.pa.enginealgox.model.job;

import kd.bos.algo.Input;
import kd.fi.pa.engine.executor.DerivationSenderBuildExecutor;
import kd.fi.pa.enginealgox.model.business.DerivationBusinessDTO;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.DerivationRuleConfigDTO;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;

public class DerivationJobDTO {
    private final Input[] senderOrmInputs;

    public DerivationJobDTO(DerivationBusinessDTO derivationBusinessDTO) {
        senderOrmInputs = buildSender(derivationBusinessDTO);
    }

    private Input[] buildSender(DerivationBusinessDTO derivationBusinessDTO) {
        DerivationRuleConfigDTO derivationRuleConfigDTO = derivationBusinessDTO.getDerivationRuleConfigDTO();
        AnalysisModelConfigDTO modelConfigDTO = derivationBusinessDTO.getModelConfigDTO();
        LogConfigDTO logConfigDTO = derivationBusinessDTO.getLogConfigDTO();
        DerivationSenderBuildExecutor senderBuildExecutor = new DerivationSenderBuildExecutor(derivationRuleConfigDTO.getDerivationRule(), modelConfigDTO.getAnalysisModel());
        // The whole business DTO is passed here together with the log settings, while the
        // executor's constructor only receives the rule and the model.
        return senderBuildExecutor.buildAlgoXInputs(derivationBusinessDTO, logConfigDTO);
    }

    public Input[] getSenderOrmInputs() {
        return senderOrmInputs;
    }
}
