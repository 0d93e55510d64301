/*
 * Builds the receiver rows for an allocation run. The rule's share type code is turned into a
 * ShareTypeEnum, and ShareReceiverProcessorFactory picks a processor for it. That processor turns
 * the rule and the execution config into a list of string maps. When the factory has no processor
 * for the type, the call returns an empty list instead of failing.
 */
package kd.fi.pa.engine.executor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.pa.common.enums.ShareTypeEnum;
import kd.fi.pa.engine.executor.allocation.receiver.IShareReceiverProcessor;
import kd.fi.pa.engine.executor.allocation.receiver.ShareReceiverProcessorFactory;
import kd.fi.pa.engine.model.AllocationRule;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;

/**
 * 接收方数据构建
 */
public class AllocationReceiverBuildExecutor {
    private final static Log logger = LogFactory.getLog(AllocationReceiverBuildExecutor.class);

    private final AllocationRule allocationRule;
    private final DynamicObject analysisModel;

    public AllocationReceiverBuildExecutor(AllocationRule allocationRule, DynamicObject analysisModel) {
        this.allocationRule = allocationRule;
        this.analysisModel = analysisModel;
    }

    /**
     * 根据分摊规则构建接收方数据
     *
     * @return 接收方数据
     */
    public List<Map<String, String>> buildAlgoX(LogConfigDTO execConfig) {
        long beginTime = System.currentTimeMillis();
        List<Map<String, String>> receiverList = null;
        ShareTypeEnum shareType = ShareTypeEnum.getShareTypeEnum(allocationRule.getShareType());
        // The factory can return null for a share type it has no processor for, which is why the
        // branch below checks for it.
        IShareReceiverProcessor processor = ShareReceiverProcessorFactory.createProcessor(shareType);
        if (processor == null) {
            logger.warn("[FI-PA] ShareReceiverProcessor is null");
            // 返回0条数据，不报错
            receiverList = new ArrayList<>(0);
        } else {
            logger.info(String.format("[FI-PA] ShareReceiverProcessor is %s", processor.getClass().getName()));
            receiverList = processor.buildReceivers(allocationRule, execConfig);
        }

        long time = System.currentTimeMillis() - beginTime;
        // Only builds that take longer than one second get a timing log line, but the whole
        // receiver list is logged at info level on every call.
        if (time > 1000) {
            logger.info("[FI-PA] build receiverList cost {}ms", time);
        }
        logger.info(String.format("[FI-PA] AllocationReceiverBuildExecutor BuildAlgoX success! receiverList:%s", receiverList));
        return receiverList;
    }

}
