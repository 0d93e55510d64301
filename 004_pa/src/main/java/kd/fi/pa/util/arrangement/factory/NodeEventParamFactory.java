/*
 * Builds the parameter object for a task node operation from the class name the enum supplies, and
 * creates a new instance on every call with no caching. A blank JSON string yields a
 * default-constructed object; any other string is deserialized into that class.
 */
package kd.fi.pa.util.arrangement.factory;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.pa.arrangement.param.backend.EventParam;
import kd.fi.pa.enums.TaskNodeActionEnum;

/**
 * 任务节点操作参数对象工厂
 *
 */
public class NodeEventParamFactory {

    private static final Log logger = LogFactory.getLog(NodeEventParamFactory.class);

    public static <T extends EventParam> T get(TaskNodeActionEnum taskOptTypeEnum, String paramJson) {
        if (taskOptTypeEnum == null) {
            throw new KDBizException(ResManager.loadKDString("任务节点操作枚举值不能为空。", "NodeEventParamFactory_0", "fi-pa-formplugin"));
        }
        return create(taskOptTypeEnum, paramJson);
    }

    @SuppressWarnings("unchecked")
    private static <T extends EventParam> T create(TaskNodeActionEnum taskOptTypeEnum, String paramJson) {
        try {
            Class<?> paramClass = Class.forName(taskOptTypeEnum.getParamClassName());
            T eventParam;
            // Blank covers null, empty and whitespace-only input, so all of these skip
            // deserialization and need the class to have an accessible no-argument constructor.
            if (StringUtils.isBlank(paramJson)) {
                eventParam = (T) paramClass.newInstance();
            } else {
                eventParam = (T) SerializationUtils.fromJsonString(paramJson, paramClass);
            }
            return eventParam;
        } catch (Exception ex) {
            logger.error("[NodeEventParamFactory] 初始化任务参数对象失败", ex);
            throw new KDBizException(ResManager.loadKDString("初始化任务节点参数对象失败。", "NodeEventParamFactory_1", "fi-pa-formplugin"));
        }
    }
}
