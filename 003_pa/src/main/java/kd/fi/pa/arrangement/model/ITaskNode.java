/*
 * Declares how a task node exposes its neighbours: previous and next node lists, plus lookups over
 * the next level.
 */
package kd.fi.pa.arrangement.model;

import java.io.Serializable;
import java.util.List;

import kd.fi.pa.arrangement.model.tasknode.TaskNode;

public interface ITaskNode extends Serializable {
    // 获取当前任务节点上一个节点的列表
    List<TaskNode> getPreviousNodes();
   // 获取当前任务节点下一个节点列表
    List<TaskNode> getNextNodes();
    // 获取当前任务节点下一个节点
    TaskNode getNodeOfNext(String nodeId);
    // 获取当前任务节点的下一层所有节点
    List<TaskNode> getAllNodesOfNext();
}
