/*
 * Resolves the event action for a task node operation and caches one instance per operation code
 * in a shared ConcurrentHashMap, so every caller asking for the same code receives the same
 * object. Instances are created reflectively from the class name the enum supplies.
 */
package kd.fi.pa.util.arrangement.factory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.pa.enums.TaskNodeActionEnum;
import kd.fi.pa.util.arrangement.event.EventAction;

/**
 * 节点令工厂
 *
 */
public class NodeEventActionFactory {

    private static final Log logger = LogFactory.getLog(NodeEventActionFactory.class);

    private static final Map<String, EventAction> eventActionMap;

    static {
        eventActionMap = new ConcurrentHashMap<>();
    }

    @SuppressWarnings("unchecked")
    public static <T extends EventAction> T get(TaskNodeActionEnum taskNodeActionEnum) {
        if (taskNodeActionEnum == null) {
            throw new KDBizException(ResManager.loadKDString("任务节点操作枚举值不能为空。", "NodeEventActionFactory_0", "fi-pa-formplugin"));
        }
        // The cast to T is unchecked, so the caller's expected type must match the class
        // registered for this code. If create throws, computeIfAbsent stores no mapping, so a
        // later call for the same code tries again.
        return (T) eventActionMap.computeIfAbsent(taskNodeActionEnum.getCode(), k -> create(taskNodeActionEnum));
    }

    private static <T extends EventAction> T create(TaskNodeActionEnum taskNodeActionEnum) {
        try {
            return (T) Class.forName(taskNodeActionEnum.getEventClassName()).newInstance();
        } catch (Exception ex) {
            logger.error("[TaskParamFactory] 初始化任务参数对象失败", ex);
            throw new KDBizException(ResManager.loadKDString("初始化任务节点操作对象失败。", "NodeEventActionFactory_1", "macc-faf-business"));
        }
    }
}
