/*
 * Answers the init event by asking the init service registered for the current page for its
 * initial data. The constructor maps two form ids, the arrangement designer and the process
 * instance page, to their services. There is no extra parameter check, so the base checkParam
 * always succeeds.
 */
package kd.fi.pa.util.arrangement.event;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.fi.pa.arrangement.param.backend.EventParam;
import kd.fi.pa.arrangement.result.ActionEventResult;
import kd.fi.pa.arrangement.result.InitEventResult;
import kd.fi.pa.enums.TaskNodeActionEnum;
import kd.fi.pa.util.arrangement.service.init.InitEventService;
import kd.fi.pa.util.arrangement.service.init.ProcessDesignerInitEventServiceImpl;
import kd.fi.pa.util.arrangement.service.init.ProcessInstanceInitEventServiceImpl;

/**
 * <p>
 * 功能说明：初始化事件
 * </p>
 *
 */
public class InitEventAction extends EventAction<EventParam> {

    /**
     * 页面与处理类对应Map<br />
     * key: 页面标识 <br />
     * value: 初始化事件处理类
     */
    private final Map<String, InitEventService> initEventServiceMap;

    /**
     * 初始化事件
     */
    public InitEventAction() {
        super(TaskNodeActionEnum.INIT);
        this.initEventServiceMap = new HashMap<>(2);
        this.initEventServiceMap.put("pa_taskarrangement", new ProcessDesignerInitEventServiceImpl());
        this.initEventServiceMap.put("pa_processinstance", new ProcessInstanceInitEventServiceImpl());
    }

    /**
     * 执行方法
     *
     * @param view  视图
     * @param param 事件参数
     * @return {@link ActionEventResult}
     */
    @Override
    ActionEventResult execute(IFormView view, EventParam param) {
        // The view's form id selects the service, and it must be one of the two mapped ids.
        final InitEventService initEventService = initEventServiceMap.get(view.getFormShowParameter().getFormId());
        final InitEventResult initEventResult = initEventService.getInitInfo(view);
        // The init information is sent back as the data of a successful result, and the calling
        // handler passes it on to the control.
        return ActionEventResult.success(initEventResult);
    }

}
