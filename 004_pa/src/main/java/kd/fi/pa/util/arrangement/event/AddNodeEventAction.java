/*
 * Adds a node to the node entry of the form model when the designer reports a new node. checkParam
 * requires a non-blank node id, type and name before it defers to the base check. execute appends
 * a row, fills in id, type, name and a pending flag, and refreshes the entry on the view.
 */
package kd.fi.pa.util.arrangement.event;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.pa.arrangement.param.backend.NodeEventParam;
import kd.fi.pa.arrangement.result.ActionEventResult;
import kd.fi.pa.enums.TaskNodeActionEnum;
import kd.fi.pa.enums.TaskNodeTypeEnum;

/**
 * 增加node事件操作
 *
 */
public class AddNodeEventAction extends EventAction<NodeEventParam> {
    /**
     * 增加node事件操作
     */
    public AddNodeEventAction() {
        super(TaskNodeActionEnum.ADD_NODE);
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
            // The first blank field found causes a failure result, and the later fields are not
            // checked.
            return ActionEventResult.fail("[AddNodeEventAction#checkParam] : nodeId is not allow empty...");
        }
        String nodeType = param.getNodeType();
        if (StringUtils.isBlank(nodeType)) {
            return ActionEventResult.fail("[AddNodeEventAction#checkParam] : nodeType is not allow empty...");
        } else {
            TaskNodeTypeEnum.getEnumByCode(nodeType);
        }
        String nodeName = param.getNodeName();
        if (StringUtils.isBlank(nodeName)) {
            return ActionEventResult.fail("[AddNodeEventAction#checkParam] : nodeName is not allow empty...");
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
        // The new row's index is used for every setValue below, so all values go into this row.
        int rowIndex = model.createNewEntryRow("nodeentryentity");
        // Values are written inside beginInit/endInit, the model's init mode, and the entry is
        // then redrawn explicitly with updateView.
        model.beginInit();
        model.setValue("nodeid", param.getNodeId(), rowIndex);
        model.setValue("nodetype", param.getNodeType(), rowIndex);
        model.setValue("nodename", param.getNodeName(), rowIndex);
        // Every added node starts out marked as pending.
        model.setValue("ispending", true, rowIndex);
        model.endInit();
        view.updateView("nodeentryentity");
        // A success result with no data.
        return ActionEventResult.success(null);
    }
}
