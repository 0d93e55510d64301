/*
 * Marks the end of a task flow. Its type is the END code and its name is a localized label looked
 * up by key, so only the ID varies between instances.
 */
package kd.fi.pa.arrangement.model.tasknode;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.pa.enums.TaskNodeTypeEnum;

/**
 * 结束节点
 *
 **/
public class EndTaskNode extends TaskNode {
    public EndTaskNode(String nodeId) {
        super(nodeId, TaskNodeTypeEnum.END.getCode(), ResManager.loadKDString("结束", "EndTaskNode_0", "fi-pa-business",
            new Object[] {}));
    }
}
