package kd.fi.pa.engine.executor.allocation.receiver;

import java.util.List;
import java.util.Map;

import kd.fi.pa.engine.model.AllocationRule;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;

/**
 * 分配规则接收方构建处理器接口
 */
public interface IShareReceiverProcessor {

    /**
     * 构造接收方
     */
    List<Map<String, String>> buildReceivers(AllocationRule allocationRule, LogConfigDTO execConfig);
}
