package kd.fi.pa.util.arrangement.event;

import kd.bos.form.IFormView;
import kd.fi.pa.arrangement.param.backend.EventParam;
import kd.fi.pa.arrangement.result.ActionEventResult;
import kd.fi.pa.enums.TaskNodeActionEnum;

/**
 * <p>
 * 功能说明：事件行为基本类
 * </p>
 *
 */
public abstract class EventAction<P extends EventParam> {

    /**
     * 事件枚举类型
     */
    private TaskNodeActionEnum eventEnum;

    /**
     * 事件行为类
     *
     * @param eventEnum 事件枚举类型
     */
    public EventAction(TaskNodeActionEnum eventEnum) {
        this.eventEnum = eventEnum;
    }

    /**
     * 执行事件
     *
     * @param view       视图
     * @param eventParam 事件参数
     * @return {@link ActionEventResult}
     */
    public ActionEventResult doEvent(IFormView view, P eventParam) {
        // A null check result counts as passing; only a non-null unsuccessful result stops
        // execution.
        ActionEventResult actionEventResult = checkParam(eventParam);
        if (actionEventResult != null && !actionEventResult.isSuccess()) {
            return actionEventResult;
        }
        return execute(view, eventParam);
    }

    /**
     * 参数校验方法
     *
     * @param param 事件参数
     * @return {@link ActionEventResult}
     */
    ActionEventResult checkParam(P param) {
        // Default validation always passes; subclasses return this after their own checks.
        return ActionEventResult.success(null);
    }

    /**
     * 执行方法
     *
     * @param view  视图
     * @param param 事件参数
     * @return {@link ActionEventResult}
     */
    abstract ActionEventResult execute(IFormView view, P param);


    /**
     * 获取 事件枚举类型
     *
     * @return {@link TaskNodeActionEnum} 事件枚举类型
     */
    public TaskNodeActionEnum getEventEnum() {
        return eventEnum;
    }

    /**
     * 设置 事件枚举类型
     *
     * @param eventEnum 事件枚举类型
     */
    public void setEventEnum(TaskNodeActionEnum eventEnum) {
        this.eventEnum = eventEnum;
    }

}
