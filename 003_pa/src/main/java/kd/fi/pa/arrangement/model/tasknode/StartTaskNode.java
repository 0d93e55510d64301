/*
 * Marks the start of a task flow. Its type is the START code and its name is a localized label
 * looked up by key, so only the ID is supplied by the caller.
 */
package kd.fi.pa.arrangement.model.tasknode;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.pa.enums.TaskNodeTypeEnum;

/**
 * 开始节点
 *
 **/
public class StartTaskNode extends TaskNode {
    public StartTaskNode(String nodeId) {
        super(nodeId, TaskNodeTypeEnum.START.getCode(), ResManager.loadKDString("开始", "StartTaskNode_0", "fi-pa-business",
            new Object[] {}));
    }
}
