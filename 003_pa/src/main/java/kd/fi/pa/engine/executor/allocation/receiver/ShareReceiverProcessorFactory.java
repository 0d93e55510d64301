/*
 * Keeps one shared receiver processor per allocation share type, registered once in a static
 * block, so createProcessor hands back the same instance on every call for a given type, or null
 * when that type has no processor registered.
 */
package kd.fi.pa.engine.executor.allocation.receiver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.fi.pa.common.enums.ShareTypeEnum;

/**
 * 按分摊类型获取接收方处理器
 */
public class ShareReceiverProcessorFactory {

	private final static Map<ShareTypeEnum, IShareReceiverProcessor> processorMap = new ConcurrentHashMap<>(4);

	static {
		processorMap.put(ShareTypeEnum.SHARE_FIXED, new ShareFixedReceiverProcessor());
		processorMap.put(ShareTypeEnum.SHARE_FACTOR, new ShareFactorReceiverProcessor());
		processorMap.put(ShareTypeEnum.SHARE_SUBJECT, new ShareAccountReceiverProcessor());
		processorMap.put(ShareTypeEnum.SHARE_AVG, new ShareAvgReceiverProcessor());
		processorMap.put(ShareTypeEnum.SHARE_INDEX, new ShareIndexReceiverProcessor());
	}
	
	private ShareReceiverProcessorFactory() {
		
	}

	public static IShareReceiverProcessor createProcessor(ShareTypeEnum shareType) {
		// The null check is needed because ConcurrentHashMap rejects a null key with a
		// NullPointerException instead of returning null.
		if (shareType == null) {
			return null;
		}
		return processorMap.get(shareType);
	}
}
