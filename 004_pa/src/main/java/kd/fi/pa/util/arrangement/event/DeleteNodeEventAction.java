/*
 * Removes the node row whose nodeid equals the event's node id. checkParam requires a non-blank
 * node id. execute looks up the first matching row, deletes it by position, and refreshes the
 * entry on the view.
 */
package kd.fi.pa.util.arrangement.event;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.pa.arrangement.param.backend.NodeEventParam;
import kd.fi.pa.arrangement.result.ActionEventResult;
import kd.fi.pa.enums.TaskNodeActionEnum;

/**
 * 删除node事件操作
 *
 */
public class DeleteNodeEventAction extends EventAction<NodeEventParam> {
    /**
     * 删除node事件操作
     */
    public DeleteNodeEventAction() {
        super(TaskNodeActionEnum.DELETE_NODE);
    }

    /**
     * 参数校验方法
     *
     * @param param 事件参数
     * @return {@link ActionEventResult}
     */
    @Override
    ActionEventResult checkParam(NodeEventParam param) {
        String nodeId = param.getNodeId();
        if (StringUtils.isBlank(nodeId)) {
            return ActionEventResult.fail("[DeleteNodeEventAction#checkParam] : nodeId is not allow empty...");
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
    ActionEventResult execute(IFormView view, NodeEventParam param) {
        IDataModel model = view.getModel();
        DynamicObjectCollection nodeEntryEntity = model.getEntryEntity("nodeentryentity");
        // A missing or empty entry returns a failure. A non-empty entry with no matching id still
        // returns success and deletes nothing.
        if (CollectionUtils.isEmpty(nodeEntryEntity)) {
            return ActionEventResult.fail("nodeId is not exist...");
        }
        model.beginInit();
        // If ids repeat, only the first matching row is removed.
        nodeEntryEntity.stream().filter(entry -> param.getNodeId().equals(entry.getString("nodeid"))).findFirst().ifPresent(entry -> {
            // seq is 1-based and deleteEntryRow takes a 0-based index, so seq 3 deletes row 2.
            model.deleteEntryRow("nodeentryentity", entry.getInt("seq") - 1);
        });
        model.endInit();
        view.updateView("nodeentryentity");
        return ActionEventResult.success(null);

    }
}
