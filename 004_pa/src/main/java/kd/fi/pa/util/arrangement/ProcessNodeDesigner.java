/*
 * Runs front-end events of the process arrangement designer and writes their results to the custom
 * control named by designerNumber. The event data goes through ViewNodeActionEventHelper into an
 * ordered map of actions and parameters. Each action runs against the view, and the results are
 * stored under "result". Unlike the instance handler, a failed submit stops the run. An exception
 * is also reported to the control as a single failed result before it is rethrown.
 */
package kd.fi.pa.util.arrangement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.fi.pa.arrangement.param.backend.EventParam;
import kd.fi.pa.arrangement.result.ActionEventResult;
import kd.fi.pa.enums.TaskNodeActionEnum;
import kd.fi.pa.util.arrangement.event.EventAction;
import kd.fi.pa.util.arrangement.helper.ViewNodeActionEventHelper;

/**
 * <p>
 * 功能说明：流程编排设计器与前端交互处理类
 *
 */
public class ProcessNodeDesigner {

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
    private ProcessNodeDesigner(IFormView view, String designerNumber) {
        this.view = view;
        this.designerNumber = designerNumber;
    }

    /**
     * 构建
     *
     * @param view           视图
     * @param designerNumber designer 编号
     * @return {@link ProcessNodeDesigner}
     */
    public static ProcessNodeDesigner build(IFormView view, String designerNumber) {
        return new ProcessNodeDesigner(view, designerNumber);
    }

    /**
     * 执行动作事件
     *
     * @param eventData 事件参数
     */
    public void executeActionEvent(String eventData) {
        try {
            // Collects the results in the order the actions ran.
            List<ActionEventResult> results = new ArrayList<>(2);
            // 排序并构建事件，以及各事件的参数
            Map<EventAction<EventParam>, EventParam> eventActionEventParamMap =
                    ViewNodeActionEventHelper.buildOrderlyEventActions(eventData);

            // The helper's map sets the execution order, and iteration follows it.
            for (Map.Entry<EventAction<EventParam>, EventParam> eventActionEventParamEntry :
                    eventActionEventParamMap.entrySet()) {
                EventAction<EventParam> eventAction = eventActionEventParamEntry.getKey();
                EventParam eventParam = eventActionEventParamEntry.getValue();
                // 执行事件
                ActionEventResult actionEventResult = eventAction.doEvent(view, eventParam);
                // A null result stops processing, and nothing is sent back.
                if (actionEventResult == null) {
                    return;
                }
                // A submit action that reports failure also ends the run. Later actions do not
                // run, and neither its failure result nor the earlier results reach the control.
                if (TaskNodeActionEnum.SUBMIT == eventAction.getEventEnum() && !actionEventResult.isSuccess()) {
                    return;
                }
                actionEventResult.setCode(eventAction.getEventEnum().getCode());
                results.add(actionEventResult);
            }
            Map<String, Object> returnData = new LinkedHashMap<>();
            returnData.put("result", results);
            // 回传数据
            returnData(returnData);
        } catch (Exception exception) {
            // 处理异常
            Map<String, Object> returnData = new LinkedHashMap<>();
            // On any exception the front end still gets a payload: a one-element list holding a
            // failed result with the exception's message and the exception itself.
            returnData.put("result", Collections.singletonList(ActionEventResult.of(false, exception.getMessage(), exception)));
            returnData(returnData);
            // The exception is rethrown only after the control data is set, so the caller also
            // sees the error.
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
