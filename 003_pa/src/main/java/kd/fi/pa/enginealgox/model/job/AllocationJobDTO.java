/*
 * Builds the AlgoX sender inputs and the receiver rows for an allocation job once, at
 * construction, from the rule, analysis model and log settings held in the business DTO. Building
 * the sender also fills the per-org send rate map, so that map is set before the constructor
 * returns and can be read afterwards through its getter. Receivers come from a separate receiver
 * executor over the same rule and model.
 */
package kd.fi.pa.enginealgox.model.job;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Input;
import kd.fi.pa.engine.executor.AllocationReceiverBuildExecutor;
import kd.fi.pa.engine.executor.AllocationSenderBuildExecutor;
import kd.fi.pa.enginealgox.model.business.AllocationBusinessDTO;
import kd.fi.pa.enginealgox.model.config.AllocationRuleConfigDTO;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;

public class AllocationJobDTO {
    private final Input[] senderInputs;
    private final List<Map<String, String>> receiverList;

    /**
     * Not final because it is assigned inside buildSender rather than directly in the constructor.
     */
    private Map<Long, BigDecimal> orgToSendRateMap;

    public AllocationJobDTO(AllocationBusinessDTO allocationBusinessDTO) {
        senderInputs = buildSender(allocationBusinessDTO);
        receiverList = buildReceiver(allocationBusinessDTO);
    }

    private Input[] buildSender(AllocationBusinessDTO allocationBusinessDTO) {
        AllocationRuleConfigDTO allocationRuleConfigDTO = allocationBusinessDTO.getAllocationRuleConfigDTO();
        AnalysisModelConfigDTO modelConfigDTO = allocationBusinessDTO.getModelConfigDTO();
        LogConfigDTO logConfigDTO = allocationBusinessDTO.getLogConfigDTO();
        AllocationSenderBuildExecutor senderBuildExecutor = new AllocationSenderBuildExecutor(allocationRuleConfigDTO.getAllocationRule(), modelConfigDTO.getAnalysisModel());
        // The send rates are computed before the sender inputs are built, on the same executor,
        // and the returned map is kept as-is for later readers of this DTO.
        orgToSendRateMap = senderBuildExecutor.calculateSendRate(modelConfigDTO, logConfigDTO);
        return senderBuildExecutor.buildAlgoXInputs(allocationBusinessDTO, logConfigDTO);
    }

    private List<Map<String, String>> buildReceiver(AllocationBusinessDTO allocationBusinessDTO) {
        AllocationRuleConfigDTO allocationRuleConfigDTO = allocationBusinessDTO.getAllocationRuleConfigDTO();
        AnalysisModelConfigDTO modelConfigDTO = allocationBusinessDTO.getModelConfigDTO();
        LogConfigDTO logConfigDTO = allocationBusinessDTO.getLogConfigDTO();
        AllocationReceiverBuildExecutor receiverBuildExecutor = new AllocationReceiverBuildExecutor(allocationRuleConfigDTO.getAllocationRule(), modelConfigDTO.getAnalysisModel());
        // Each receiver is a plain map of string keys to string values. The getter hands out this
        // list itself, so a caller that reorders it changes what every later reader sees.
        return receiverBuildExecutor.buildAlgoX(logConfigDTO);
    }

    public Input[] getSenderInputs() {
        return senderInputs;
    }

    public List<Map<String, String>> getReceiverList() {
        return receiverList;
    }

    public Map<Long, BigDecimal> getOrgToSendRateMap() {
        return orgToSendRateMap;
    }
}
