/*
 * Shows a notification on the view, with the style chosen by the message type. checkParam accepts
 * only the four names in TYPES, and execute maps each name to a view call.
 */
package kd.fi.pa.util.arrangement.event;

import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.form.IFormView;
import kd.fi.pa.arrangement.param.backend.ShowMessageEventParam;
import kd.fi.pa.arrangement.result.ActionEventResult;
import kd.fi.pa.enums.TaskNodeActionEnum;

public class ShowMessageEventAction extends EventAction<ShowMessageEventParam> {

    public ShowMessageEventAction() {
        super(TaskNodeActionEnum.SHOW_MESSAGE);
    }

    /**
     * Names are matched exactly, so a type that is not listed, such as "Error", fails in
     * checkParam.
     */
    private static final String[] TYPES = {"success", "warning", "error", "info"};

    @Override
    ActionEventResult checkParam(ShowMessageEventParam param) {
        String messageType = param.getMessageType();

        if (!ArrayUtils.contains(TYPES, messageType)) {
            return ActionEventResult.fail("[ShowMessageEventAction#checkParam : messageType is not allow...]");
        }

        return super.checkParam(param);
    }

    @Override
    ActionEventResult execute(IFormView view, ShowMessageEventParam param) {
        String messageType = param.getMessageType();
        String message = param.getMessage();

        // "warning" maps to a tip notification and "info" to a plain message. The empty default
        // shows nothing for a type outside the list, yet success is still returned.
        switch (messageType) {
            case "success":
                view.showSuccessNotification(message);
                break;
            case "warning":
                view.showTipNotification(message);
                break;
            case "error":
                view.showErrorNotification(message);
                break;
            case "info":
                view.showMessage(message);
                break;
            default:
        }

        return ActionEventResult.success(null);
    }
}
