/*
 * Handles the save action for a task node: checkParam rejects a blank node-data string, then
 * execute writes that string into the view model and runs the form's save operation, returning a
 * failed result or a success with no payload.
 */
package kd.fi.pa.util.arrangement.event;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.fi.pa.arrangement.param.backend.SaveEventParam;
import kd.fi.pa.arrangement.result.ActionEventResult;
import kd.fi.pa.enums.TaskNodeActionEnum;

public class SaveEventAction extends EventAction<SaveEventParam> {

    public SaveEventAction() {
        super(TaskNodeActionEnum.SAVE);
    }

    @Override
    ActionEventResult checkParam(SaveEventParam param) {
        String nodeDataInfo = param.getNodeDataInfo();

        // A blank string fails here, before the base checks in super.checkParam get to run.
        if (StringUtils.isBlank(nodeDataInfo)) {
            return ActionEventResult.fail("[SaveEventAction#checkParam : nodeDataInfo is not allow empty...]");
        }

        return super.checkParam(param);
    }

    @Override
    ActionEventResult execute(IFormView view, SaveEventParam param) {
        IDataModel model = view.getModel();
        // The value has to be set before save is invoked so that the saved data carries it.
        model.setValue("nodedatainfo_tag", param.getNodeDataInfo());
        OperationResult invokeResult = view.invokeOperation("save");

        if (!invokeResult.isSuccess()) {
            return ActionEventResult.fail("saveOperation is failed");
        }

        return ActionEventResult.success(null);
    }
}
