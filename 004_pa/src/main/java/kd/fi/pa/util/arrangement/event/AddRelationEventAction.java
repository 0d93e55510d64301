/*
 * Records a connection between two nodes as a new row in the relation entry. checkParam requires
 * non-blank relation, source and target ids, in that order. execute appends a row, writes the ids
 * and a number generated from the row position, and refreshes the entry on the view.
 */
package kd.fi.pa.util.arrangement.event;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.pa.arrangement.param.backend.RelationEventParam;
import kd.fi.pa.arrangement.result.ActionEventResult;
import kd.fi.pa.enums.TaskNodeActionEnum;

/**
 * 添加relation事件操作
 *
 */
public class AddRelationEventAction extends EventAction<RelationEventParam> {
    /**
     * 添加relation事件操作
     */
    public AddRelationEventAction() {
        super(TaskNodeActionEnum.ADD_RELATION);
    }

    /**
     * 参数校验方法
     *
     * @param param 事件参数
     * @return {@link ActionEventResult}
     */
    @Override
    ActionEventResult checkParam(RelationEventParam param) {
        String relationId = param.getRelationId();
        if (StringUtils.isBlank(relationId)) {
            // Validation stops at the first blank id and returns a failure result describing it.
            return ActionEventResult.fail("[AddRelationEventAction#checkParam] : relationId is not allow empty...");
        }
        String sourceNodeId = param.getSourceNodeId();
        if (StringUtils.isBlank(sourceNodeId)) {
            return ActionEventResult.fail("[AddRelationEventAction#checkParam] : sourceNodeId is not allow empty...");
        }
        String targetNodeId = param.getTargetNodeId();
        if (StringUtils.isBlank(targetNodeId)) {
            return ActionEventResult.fail("[AddRelationEventAction#checkParam] : targetNodeId is not allow empty...");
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
    ActionEventResult execute(IFormView view, RelationEventParam param) {
        IDataModel model = view.getModel();
        int rowIndex = model.createNewEntryRow("relationentryentity");
        // Values are written inside beginInit/endInit, the model's init mode, and the entry is
        // redrawn with updateView afterwards.
        model.beginInit();
        model.setValue("relationid", param.getRelationId(), rowIndex);
        // The number comes from the new row's 0-based index. With two rows already present the new
        // index is 2, which gives "SequenceFlow2".
        model.setValue("relationnumber", String.format("SequenceFlow%s", rowIndex), rowIndex);
        model.setValue("sourcenodeid", param.getSourceNodeId(), rowIndex);
        model.setValue("targetnodeid", param.getTargetNodeId(), rowIndex);
        model.endInit();
        view.updateView("relationentryentity");
        // A success result with no data.
        return ActionEventResult.success(null);
    }
}
