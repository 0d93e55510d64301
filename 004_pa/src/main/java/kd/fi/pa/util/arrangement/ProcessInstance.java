/*
 * Runs front-end events of the process instance designer and writes their results to the custom
 * control named by designerNumber. executeActionEvent hands the raw event data to
 * ViewNodeActionEventHelper, which returns an ordered map of actions and their parameters. Each
 * action then runs against the held view, and the collected results are stored on the control
 * under the key "result". Instances come only from build and hold just the view and the control
 * key.
 */
package kd.fi.pa.util.arrangement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.pa.arrangement.param.backend.EventParam;
import kd.fi.pa.arrangement.result.ActionEventResult;
import kd.fi.pa.util.arrangement.event.EventAction;
import kd.fi.pa.util.arrangement.helper.ViewNodeActionEventHelper;

/**
 * <p>
 * 功能说明：流程实例设计器与前端交互处理类
 *
 */
public class ProcessInstance {

    private static final Log logger = LogFactory.getLog(ProcessInstance.class);

    /**
     * 视图
     */
    private final IFormView view;

    /**
     * designer 编号
     */
    private final String designerNumber;

    /**
     * 构造
     *
     * @param view           视图
     * @param designerNumber designer 编号
     */
    private ProcessInstance(IFormView view, String designerNumber) {
        this.view = view;
        this.designerNumber = designerNumber;
    }

    /**
     * 构建
     *
     * @param view           视图
     * @param designerNumber designer 编号
     * @return {@link ProcessInstance}
     */
    public static ProcessInstance build(IFormView view, String designerNumber) {
        return new ProcessInstance(view, designerNumber);
    }

    /**
     * 执行动作事件
     *
     * @param eventData 事件参数
     */
    public void executeActionEvent(String eventData) {
        try {
            // Holds one result per executed action in execution order; the capacity of 2 is only
            // an initial size.
            List<ActionEventResult> results = new ArrayList<>(2);
            // 排序并构建事件，以及各事件的参数
            Map<EventAction<EventParam>, EventParam> eventActionEventParamMap =
                    ViewNodeActionEventHelper.buildOrderlyEventActions(eventData);

            // 顺序执行各事件
            for (Map.Entry<EventAction<EventParam>, EventParam> eventActionEventParamEntry :
                    eventActionEventParamMap.entrySet()) {
                EventAction<EventParam> eventAction = eventActionEventParamEntry.getKey();
                EventParam eventParam = eventActionEventParamEntry.getValue();
                // 执行事件
                ActionEventResult actionEventResult = eventAction.doEvent(view, eventParam);
                // A null result ends the call at once. Results gathered so far are not sent, and
                // the control's data stays as it was.
                if (actionEventResult == null) {
                    return;
                }
                // Each result is tagged with the code of the action that produced it, so the front
                // end can match results to actions.
                actionEventResult.setCode(eventAction.getEventEnum().getCode());
                results.add(actionEventResult);
            }
            // LinkedHashMap keeps the payload keys in insertion order.
            Map<String, Object> returnData = new LinkedHashMap<>();
            returnData.put("result", results);
            // 回传数据
            returnData(returnData);
        } catch (Exception exception) {
            // Only the stack trace array is logged, at info level, and then the message is
            // rethrown as a business exception. On failure nothing is written to the control.
            logger.info("[FI-PA-ProcessInstance] executeActionEvent():" + Arrays.toString(exception.getStackTrace()));
            throw new KDBizException(exception.getMessage());
        }
    }

    /**
     * 返回数据
     *
     * @param returnData 返回数据
     */
    public void returnData(Map<String, Object> returnData) {
        // designerNumber must name a CustomControl on this view, otherwise the cast throws
        // ClassCastException.
        CustomControl customControl = (CustomControl) view.getControl(designerNumber);
        customControl.setData(returnData);
    }

}
