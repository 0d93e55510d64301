/*
 * Stores node data on the view model, then saves the form and submits it only if the save
 * succeeds, so submit never runs after a failed save. Either failure returns the same failed
 * result; success carries no payload.
 */
package kd.fi.pa.util.arrangement.event;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.fi.pa.arrangement.param.backend.SaveEventParam;
import kd.fi.pa.arrangement.result.ActionEventResult;
import kd.fi.pa.enums.TaskNodeActionEnum;

public class SubmitEventAction extends EventAction<SaveEventParam> {

    public SubmitEventAction() {
        super(TaskNodeActionEnum.SUBMIT);
    }

    @Override
    ActionEventResult checkParam(SaveEventParam param) {
        String nodeDataInfo = param.getNodeDataInfo();

        // As with save, a blank node-data string fails before the base checks run.
        if (StringUtils.isBlank(nodeDataInfo)) {
            return ActionEventResult.fail("[SubmitEventAction#checkParam : nodeDataInfo is not allow empty...]");
        }

        return super.checkParam(param);
    }

    @Override
    ActionEventResult execute(IFormView view, SaveEventParam param) {
        IDataModel model = view.getModel();
        model.setValue("nodedatainfo_tag", param.getNodeDataInfo());

        OperateOption operateOption = OperateOption.create();
        // Unlike the plain save in SaveEventAction, this save is invoked with an option whose
        // sumbit_donothing variable is set. The submit that follows carries no options.
        operateOption.setVariableValue("sumbit_donothing", "sumbit_donothing");
        OperationResult saveResult = view.invokeOperation("save", operateOption);

        if (saveResult.isSuccess()) {
            OperationResult submitResult = view.invokeOperation("submit");
            if (!submitResult.isSuccess()) {
                return ActionEventResult.fail("submitOperation is failed");
            }
        } else {
            return ActionEventResult.fail("submitOperation is failed");
        }

        return ActionEventResult.success(null);
    }
}
