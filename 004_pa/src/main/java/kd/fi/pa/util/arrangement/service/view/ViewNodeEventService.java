/*
 * Defines node-detail lookup for a form view. Implementations answer for one node, and the default
 * batch method calls that once per id.
 */
package kd.fi.pa.util.arrangement.service.view;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.fi.pa.arrangement.result.ViewNodeEventResult;

/**
 * @Description 查看节点事件服务
 **/
public interface ViewNodeEventService {
    /**
     * 查看节点详情-单个
     *
     * @param view   当前视图
     * @param nodeId 节点Id
     */
    ViewNodeEventResult viewNodeDetailInfo(IFormView view, String nodeId);

    /**
     * 查看节点详情-批量
     */
    default List<ViewNodeEventResult> viewNodesDetailInfo(IFormView view, List<String> nodeIds) {
        // Results keep the nodeIds order, one per id, including any null an implementation
        // returns; a null list throws NullPointerException.
        List<ViewNodeEventResult> result = new ArrayList<>(nodeIds.size());
        for (String nodeId : nodeIds) {
            result.add(viewNodeDetailInfo(view, nodeId));
        }
        return result;
    }

}
