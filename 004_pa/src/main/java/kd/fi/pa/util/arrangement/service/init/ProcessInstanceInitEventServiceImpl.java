/*
 * Builds the initial result for a process instance form by combining the instance's stored process
 * model with its execution logs. The Base64 processinfo_tag field is deserialized into a
 * ProcessModel. Each node reachable from its task node becomes a NodeStatusInfo keyed by node id.
 * Each node log loaded for the instance id then fills the matching entry's progress, state code
 * and check result. The result always carries the AUDITED status code, the flag true, and the
 * instance's executestate and progress fields.
 */
package kd.fi.pa.util.arrangement.service.init;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.fi.pa.arrange.helper.ProcessDataHelper;
import kd.fi.pa.arrange.model.ProcessNodeLog;
import kd.fi.pa.arrangement.model.ProcessModel;
import kd.fi.pa.arrangement.model.tasknode.TaskNode;
import kd.fi.pa.arrangement.result.InitEventResult;
import kd.fi.pa.arrangement.result.NodeStatusInfo;
import kd.fi.pa.enums.StatusEnum;

/**
 * @Description 执行方案实例
 **/
public class ProcessInstanceInitEventServiceImpl implements InitEventService {
    @Override
    public InitEventResult getInitInfo(IFormView view) {
        DynamicObject instanceDy = view.getModel().getDataEntity();
        ProcessModel processModel = (ProcessModel) SerializationUtils.deSerializeFromBase64(instanceDy.getString("processinfo_tag"));
        List<TaskNode> allNodesOfNext = processModel.getTaskNode().getAllNodesOfNext();
        // Collectors.toMap throws IllegalStateException if two nodes share an id. Nodes with no
        // log are returned with only the id and name given here.
        Map<String, NodeStatusInfo> nodeStatusInfoMap = allNodesOfNext.stream().collect(Collectors.toMap(TaskNode::getNodeId, x -> new NodeStatusInfo(x.getNodeId(), x.getNodeName())));
        Map<String, ProcessNodeLog> nodeLogMap = ProcessDataHelper.loadProcessNodeMap(instanceDy.getLong("id")  );
        for (Map.Entry<String, ProcessNodeLog> entry : nodeLogMap.entrySet()){
            ProcessNodeLog processNodeLog = entry.getValue();
            NodeStatusInfo nodeStatusInfo = nodeStatusInfoMap.get(entry.getKey());

            // 进度
            String processString = processNodeLog.getProcess();
            // Drops the last character before parsing, so a stored "80%" gives 80. A blank value
            // counts as 0, and a non-numeric remainder throws NumberFormatException.
            int process = StringUtils.isNotBlank(processString) ? Integer.parseInt(processString.substring(0, processString.length() - 1)) : 0;
            nodeStatusInfo.setProcess(process);

            // 状态
            nodeStatusInfo.setNodeStatus(processNodeLog.getNodeStateEnum().getCode());

            // 信息
            nodeStatusInfo.setCheckResult(processNodeLog.getCheckResult());
        }

        // The node list follows the HashMap's value order, not the order of the nodes in the
        // process model.
        return new InitEventResult(processModel.getNodeDataInfo(), new ArrayList<>(nodeStatusInfoMap.values()), StatusEnum.AUDITED.getCode(),true,instanceDy.getString("executestate"),instanceDy.getString("progress"));
    }
}
