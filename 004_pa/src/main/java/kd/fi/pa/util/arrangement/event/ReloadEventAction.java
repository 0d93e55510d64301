/*
 * Rebuilds the node status view of a process instance. It loads the instance record from cache and
 * deserializes the process model stored in it. It then creates one status entry per task node and
 * overlays progress, state and check result from the node logs. The result is returned in the same
 * InitEventResult form the init event uses.
 */
package kd.fi.pa.util.arrangement.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.arrange.helper.ProcessDataHelper;
import kd.fi.pa.arrange.model.ProcessNodeLog;
import kd.fi.pa.arrangement.model.ProcessModel;
import kd.fi.pa.arrangement.model.tasknode.TaskNode;
import kd.fi.pa.arrangement.param.backend.EventParam;
import kd.fi.pa.arrangement.result.ActionEventResult;
import kd.fi.pa.arrangement.result.InitEventResult;
import kd.fi.pa.arrangement.result.NodeStatusInfo;
import kd.fi.pa.enums.StatusEnum;
import kd.fi.pa.enums.TaskNodeActionEnum;

/**
 * <p>
 * 功能说明：刷新流程实例事件
 * </p>
 *
 */
public class ReloadEventAction extends EventAction<EventParam> {


    /**
     * 刷新事件
     */
    public ReloadEventAction() {
        super(TaskNodeActionEnum.RELOAD_INSTANCE);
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
        // The instance is looked up by the model's id field in the cached pa_processinstance data.
        DynamicObject instanceDy = BusinessDataServiceHelper.loadSingleFromCache(view.getModel().getValue("id"),
                "pa_processinstance");
        // processinfo_tag holds the process model as a Base64-serialized object.
        ProcessModel processModel = (ProcessModel) SerializationUtils.deSerializeFromBase64(instanceDy.getString("processinfo_tag"));

        List<TaskNode> allNodesOfNext = processModel.getTaskNode().getAllNodesOfNext();
        // Entries are keyed by node id. Collectors.toMap throws IllegalStateException if two nodes
        // share an id.
        Map<String, NodeStatusInfo> nodeStatusInfoMap = allNodesOfNext.stream()
                .collect(Collectors.toMap(TaskNode::getNodeId,x -> new NodeStatusInfo(x.getNodeId(),x.getNodeName())));

        // The node logs are keyed by node id, the same key as the status map.
        Map<String, ProcessNodeLog> nodeLogMap = ProcessDataHelper.loadProcessNodeMap(instanceDy.getLong("id"));

        for (Map.Entry<String, ProcessNodeLog> entry : nodeLogMap.entrySet()) {

            ProcessNodeLog processNodeLog = entry.getValue();
            NodeStatusInfo nodeStatusInfo = nodeStatusInfoMap.get(entry.getKey());
            // 进度为百分比字符串，如 0%
            String processString = processNodeLog.getProcess();
            // Progress is a percentage string: "45%" loses its last character to give "45", which
            // parses to 45. A blank string gives 0, and a non-numeric remainder throws
            // NumberFormatException.
            int process = StringUtils.isNotBlank(processString) ? Integer.parseInt(processString.substring(0, processString.length() - 1)) : 0;
            nodeStatusInfo.setProcess(process);
            // The status code comes from the log's node state enum.
            nodeStatusInfo.setNodeStatus(processNodeLog.getNodeStateEnum().getCode());
            nodeStatusInfo.setCheckResult(processNodeLog.getCheckResult());
        }

        // Status is fixed to the audited code and the fourth argument to true. The execute state
        // and progress come straight from the instance record.
        InitEventResult initEventResult = new InitEventResult(processModel.getNodeDataInfo(), new ArrayList<>(nodeStatusInfoMap.values()),
                StatusEnum.AUDITED.getCode(), true, instanceDy.getString("executestate"), instanceDy.getString("progress"));
        return ActionEventResult.success(initEventResult);
    }

}
