/*
 * Turns each fixed receiver detail row of the rule into a string map of its receiver dimension
 * values plus its "sharerate", taking the rates as entered instead of computing them.
 * buildReceivers reads the dimension codes from the receiver entry, appends "sharerate", and
 * projects every parsed detail row onto those keys.
 */
package kd.fi.pa.engine.executor.allocation.receiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.pa.engine.model.AllocationRule;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;

/**
 * @Description 固定维度分摊对象处理器
 */
public class ShareFixedReceiverProcessor extends AbstractShareReceiverProcessor {

    private static final Log logger = LogFactory.getLog(ShareFixedReceiverProcessor.class);

    /**
     * 简单分摊 获取分摊对象，分摊率取自分摊对象明细的sharerate字段
     *
     * @param allocationRule 分摊规则
     * @param execConfig           分摊配置参数
     * @return 分摊对象分摊率
     */
    @Override
    public List<Map<String, String>> buildReceivers(AllocationRule allocationRule, LogConfigDTO execConfig) {
        // 分摊对象维度编码列表
        List<String> recvDimNums = parseReceiverDimNums(allocationRule.getReceiverEntry());
        // 分摊率字段一并取出
        recvDimNums.add("sharerate");
        /*分摊对象 List<Map<dimNum,dimValue>>*/
        List<Map<String, Object>> receiverDetailList = parseReceiverDetail(allocationRule.getReceiverDetailEntry());
        // 分摊对象明细和分摊率关系 receiver:[{维度编码 : 维度基础资料Id/分摊率值}]
        List<Map<String, String>> receiverList = receiverDetailList.stream()
                .map(receiverDetailMap -> {
                    // Every key in recvDimNums is written even when the detail row lacks it, and
                    // String.valueOf turns a missing or null value into the text "null"; e.g. row
                    // {dept=11, sharerate=0.4} with dims [dept, product] gives {dept="11",
                    // product="null", sharerate="0.4"}.
                    Map<String, String> receiverDimValueMap = new HashMap<>(16);
                    for (String field : recvDimNums) {
                        Object value = receiverDetailMap.get(field);
                        receiverDimValueMap.put(field, String.valueOf(value));
                    }
                    return receiverDimValueMap;
                }).collect(Collectors.toCollection(ArrayList::new));
        logger.info("[FI-PA] ShareFixedReceiverProcessor createReceiverList success!");
        return receiverList;
    }

}
