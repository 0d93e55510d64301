/*
 * Returns detail for one task node by delegating to a service chosen by the current form's id,
 * since the process designer form and the process instance form each have their own
 * implementation. checkParam requires a non-blank node id. execute passes the id to the service
 * and wraps its result, treating null as failure.
 */
package kd.fi.pa.util.arrangement.event;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.fi.pa.arrangement.param.backend.NodeEventParam;
import kd.fi.pa.arrangement.result.ActionEventResult;
import kd.fi.pa.arrangement.result.ViewNodeEventResult;
import kd.fi.pa.enums.TaskNodeActionEnum;
import kd.fi.pa.util.arrangement.service.view.ProcessDesignerViewNodeEventServiceImpl;
import kd.fi.pa.util.arrangement.service.view.ProcessInstanceViewNodeEventServiceImpl;
import kd.fi.pa.util.arrangement.service.view.ViewNodeEventService;

public class ViewNodeEventAction extends EventAction<NodeEventParam> {

    /**
     * Keyed by form id and filled in the constructor with two services, so each action instance
     * holds its own service objects.
     */
    private final Map<String, ViewNodeEventService> viewNodeEventServiceMap = new HashMap<>(2);

    public ViewNodeEventAction() {
        super(TaskNodeActionEnum.VIEW_NODE);
        viewNodeEventServiceMap.put("pa_taskarrangement", new ProcessDesignerViewNodeEventServiceImpl());
        viewNodeEventServiceMap.put("pa_processinstance", new ProcessInstanceViewNodeEventServiceImpl());
    }

    @Override
    ActionEventResult checkParam(NodeEventParam param) {
        String nodeId = param.getNodeId();

        if (StringUtils.isBlank(nodeId)) {
            return ActionEventResult.fail("[ViewNodeEventAction#checkParam : nodeId is not allow empty...]");
        }

        return super.checkParam(param);
    }

    @Override
    ActionEventResult execute(IFormView view, NodeEventParam param) {
        // The form id comes from the view's show parameter: "pa_taskarrangement" reaches the
        // designer service and "pa_processinstance" the instance service.
        ViewNodeEventService viewNodeEventService = viewNodeEventServiceMap.get(view.getFormShowParameter().getFormId());
        ViewNodeEventResult viewNodeEventResult = viewNodeEventService.viewNodeDetailInfo(view, param.getNodeId());

        if (viewNodeEventResult == null) {
            return ActionEventResult.fail("[ViewNodeEventAction#execute] view node event is failed...");
        }

        return ActionEventResult.success(viewNodeEventResult);
    }
}
