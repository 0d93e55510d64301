/*
 * Stand-in for the host interface kd.bos.form.IFormView: one open form as its plug-ins see it. The working view is
 * kd.bos.mvc.base.BaseView; messages, confirms, downloads and actions are recorded on it (see HOST.md).
 */
package kd.bos.form;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;

/**
 * Declares only some of the host interface's methods, so plug-in code that calls any of the others
 * will not compile against it.
 */
public interface IFormView {

    String getPageId();

    String getEntityId();

    String getFormId();

    IDataModel getModel();

    IPageCache getPageCache();

    <T extends FormShowParameter> T getFormShowParameter();

    IFormView getParentView();

    /** An open form of this session by page id, or null. */
    IFormView getView(String pageId);

    IFormView getViewNoPlugin(String pageId);

    <T extends kd.bos.form.control.Control> T getControl(String key);

    <T> T getService(Class<T> type);

    void showForm(FormShowParameter parameter);

    void close();

    void returnDataToParent(Object data);

    void setReturnData(Object data);

    Object getReturnData();

    OperationResult invokeOperation(String opKey);

    OperationResult invokeOperation(String opKey, OperateOption option);

    void showOperationResult(OperationResult result);

    void showTipNotification(String message);

    void showTipNotification(String message, int delay);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, int delay);

    void showErrorNotification(String message);

    void showMessage(String message);

    void showMessage(String message, String detail, MessageTypes type);

    void showErrMessage(String message, String detail);

    void showConfirm(String message, MessageBoxOptions options);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    /** A confirm box with button captions and a value the answer carries back (MessageBoxClosedEvent.getCustomVaule). */
    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
            Map<Integer, String> buttonCaptions, String customValue);

    void download(String url);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    void setStatus(kd.bos.bill.OperationStatus status);

    void sendFormAction(IFormView view);

    void cacheFormShowParameter();

    void addCustomControls(String... keys);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void createControlIndex(List<?> controls);
}
