/*
 * Handles a focus event, which the front end sends when a node, a relation or the whole process is
 * selected. checkParam checks the focus type and the id that type requires. execute picks a focus
 * handler by the current view's form id from a map filled in the constructor, then dispatches to
 * the handler method for the focus type. Two form ids are mapped: the arrangement designer page
 * and the process instance page.
 */
package kd.fi.pa.util.arrangement.event;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.fi.pa.arrangement.param.backend.FocusEventParam;
import kd.fi.pa.arrangement.result.ActionEventResult;
import kd.fi.pa.enums.TaskFocusTypeEnum;
import kd.fi.pa.enums.TaskNodeActionEnum;
import kd.fi.pa.util.arrangement.service.focus.FocusEventService;
import kd.fi.pa.util.arrangement.service.focus.ProcessDesignerFocusEventServiceImpl;
import kd.fi.pa.util.arrangement.service.focus.ProcessInstanceFocusEventServiceImpl;

/**
 * <p>
 * 功能说明：聚焦事件
 * </p>
 *
 */
public class FocusEventAction extends EventAction<FocusEventParam> {

    /**
     * 页面与处理类对应Map<br />
     * key: 页面标识 <br />
     * value: 聚焦事件处理类
     */
    private final Map<String, FocusEventService> focusEventServiceMap;

    /**
     * 聚焦事件
     */
    public FocusEventAction() {
        super(TaskNodeActionEnum.FOCUS_NODE);
        // One handler per supported page. execute requires the view's form id to be one of these
        // two keys.
        this.focusEventServiceMap = new HashMap<>(2);
        this.focusEventServiceMap.put("pa_taskarrangement", new ProcessDesignerFocusEventServiceImpl());
        this.focusEventServiceMap.put("pa_processinstance", new ProcessInstanceFocusEventServiceImpl());
    }

    /**
     * 参数校验方法
     *
     * @param param 事件参数
     * @return {@link ActionEventResult}
     */
    @Override
    ActionEventResult checkParam(FocusEventParam param) {
        String focusType = param.getFocusType();
        // A blank focus type fails before the enum lookup.
        if (StringUtils.isBlank(focusType)) {
            return ActionEventResult.fail("[FocusEventAction#checkParam : focusType is not allow empty...]");
        }
        TaskFocusTypeEnum focusTypeEnum = TaskFocusTypeEnum.getEnumByCode(focusType);
        switch (focusTypeEnum) {
            // Node focus needs a non-blank node id.
            case NODE:
                String nodeId = param.getNodeId();
                if (StringUtils.isBlank(nodeId)) {
                    return ActionEventResult.fail("[FocusEventAction#checkParam : nodeId is not allow empty...]");
                }
                break;
            // Relation focus needs a non-blank relation id.
            case RELATION:
                String relationId = param.getRelationId();
                if (StringUtils.isBlank(relationId)) {
                    return ActionEventResult.fail("[FocusEventAction#checkParam : relationId is not allow empty...]");
                }
                break;
            // Any other focus type, such as PROCESS, needs no id.
            default:
                break;
        }

        return super.checkParam(param);
    }

    /**
     * 执行方法
     *
     * @param view  视图
     * @param param 事件参数
     * @return {@link ActionEventResult}
     */
    @Override
    ActionEventResult execute(IFormView view, FocusEventParam param) {
        String pageId = "";
        // 关闭上一个页面
        closeHistoryPage(view, pageId);
        // 根据页面标识获取处理类
        final FocusEventService focusEventService = focusEventServiceMap.get(view.getFormShowParameter().getFormId());
        // The type is looked up again from the same code that checkParam accepted.
        final TaskFocusTypeEnum focusTypeEnum = TaskFocusTypeEnum.getEnumByCode(param.getFocusType());
        switch (focusTypeEnum) {
            case NODE:
                pageId = focusEventService.focusNode(view, param);
                break;
            case RELATION:
                pageId = focusEventService.focusRelation(view, param);
                break;
            // Process focus uses only the handler and the parameter, with no node or relation id.
            case PROCESS:
                pageId = focusEventService.focusProcess(view, param);
                break;
            default:
                break;
        }

        // The front end gets a success result with no data.
        return ActionEventResult.success(null);
    }

    /**
     * 关闭历史页
     *
     * @param view   视图
     * @param pageId 页面标识
     */
    private void closeHistoryPage(IFormView view, String pageId) {
        // A page is closed only when a non-blank page id is given; otherwise the call does
        // nothing.
        if (StringUtils.isNotBlank(pageId)) {
            view.getView(pageId).close();
        }
    }

}
