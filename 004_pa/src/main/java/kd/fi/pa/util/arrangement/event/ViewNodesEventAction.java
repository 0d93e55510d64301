/*
 * Batch version of the single-node view action. It takes a list of node ids, picks the designer or
 * instance service by the current form id, and returns the list of details that service builds.
 * checkParam fails on an empty id list before the base checks run.
 */
package kd.fi.pa.util.arrangement.event;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.util.CollectionUtils;
import kd.fi.pa.arrangement.param.backend.NodesEventParam;
import kd.fi.pa.arrangement.result.ActionEventResult;
import kd.fi.pa.arrangement.result.ViewNodeEventResult;
import kd.fi.pa.enums.TaskNodeActionEnum;
import kd.fi.pa.util.arrangement.service.view.ProcessDesignerViewNodeEventServiceImpl;
import kd.fi.pa.util.arrangement.service.view.ProcessInstanceViewNodeEventServiceImpl;
import kd.fi.pa.util.arrangement.service.view.ViewNodeEventService;

public class ViewNodesEventAction extends EventAction<NodesEventParam> {

    /**
     * Holds the same two entries as the single-node action, keyed by form id.
     */
    private final Map<String, ViewNodeEventService> viewNodeEventServiceMap = new HashMap<>(2);

    public ViewNodesEventAction() {
        super(TaskNodeActionEnum.VIEW_NODES);
        viewNodeEventServiceMap.put("pa_taskarrangement", new ProcessDesignerViewNodeEventServiceImpl());
        viewNodeEventServiceMap.put("pa_processinstance", new ProcessInstanceViewNodeEventServiceImpl());
    }

    @Override
    ActionEventResult checkParam(NodesEventParam param) {
        List<String> nodeIds = param.getNodeIds();

        if (CollectionUtils.isEmpty(nodeIds)) {
            return ActionEventResult.fail("[ViewNodesEventAction#checkParam : nodeIds is not allow empty...]");
        }

        return super.checkParam(param);
    }

    @Override
    ActionEventResult execute(IFormView view, NodesEventParam param) {
        ViewNodeEventService viewNodeEventService
                = viewNodeEventServiceMap.get(view.getFormShowParameter().getFormId());
        // The whole id list goes to the service in one call. A null list back is a failure, while
        // an empty list is still returned as success.
        List<ViewNodeEventResult> viewNodeEventResult
                = viewNodeEventService.viewNodesDetailInfo(view, param.getNodeIds());

        if (viewNodeEventResult == null) {
            return ActionEventResult.fail("[ViewNodeEventAction#execute] view node event is failed...");
        }

        return ActionEventResult.success(viewNodeEventResult);
    }
}
