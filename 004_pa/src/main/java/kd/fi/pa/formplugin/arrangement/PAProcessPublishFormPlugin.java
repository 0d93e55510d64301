/*
 * Backs the modal dialog that publishes a task flow. open rejects a non-positive process id and
 * passes it as the string custom parameter processId. afterCreateNewData copies the stored
 * process's role and user collections into the dialog. Pressing btnok writes the edited
 * collections back onto the process and saves it, then notifies the parent view, sends it a form
 * action and closes the dialog. Each step reloads the process by id through getCurrentProcessDy,
 * so the parameter must be present and the process must still exist; failures are rethrown as
 * KDBizException carrying only the original message.
 */
package kd.fi.pa.formplugin.arrangement;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.pa.helper.ProcessDesignerDataHelper;

public class PAProcessPublishFormPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        DynamicObject currentProcessDy = getCurrentProcessDy();
        // Prefills the role and user fields from the saved process, so confirming starts from the
        // current permissions rather than from empty ones.
        getModel().setValue("role", currentProcessDy.getDynamicObjectCollection("processrole"));
        getModel().setValue("user", currentProcessDy.getDynamicObjectCollection("processuser"));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String itemKey = ((Button) evt.getSource()).getKey();
        try{
            if ("btnok".equals(itemKey)){
                // Saving runs first; if it throws, the catch below rethrows and the notification,
                // parent refresh and close are skipped, so the dialog stays open.
                saveOrUpdatePermission();

                IFormView parentView = this.getView().getParentView();
                parentView.showSuccessNotification(ResManager.loadKDString("发布成功。", "PAProcessPublishFormPlugin_1", "fi-pa-formplugin"));
                this.getView().sendFormAction(parentView);
                this.getView().close();
            }
        } catch(Exception ex){
            throw new KDBizException(ex.getMessage());
        }
    }

    /**
     * save process roleAndUser
     */
    private void saveOrUpdatePermission() {
        IDataModel model = this.getModel();
        DynamicObjectCollection roles = (DynamicObjectCollection) model.getValue("role");
        DynamicObjectCollection users = (DynamicObjectCollection) model.getValue("user");

        DynamicObject currentProcessDy = getCurrentProcessDy();
        currentProcessDy.set("processrole", roles);
        currentProcessDy.set("processuser", users);
        SaveServiceHelper.save(new DynamicObject[]{currentProcessDy});
    }

    /**
     * query current publish process dy
     */
    private DynamicObject getCurrentProcessDy(){
        // The id arrives as a string because open stores processId.toString(); a missing or
        // non-numeric parameter makes Long.valueOf throw here.
        Long processId = Long.valueOf((String) this.getView().getFormShowParameter().getCustomParam("processId"));
        DynamicObject processDy = ProcessDesignerDataHelper.getProcessDyById(processId);
        if (processDy == null){
            throw new KDBizException(String.format("currentProcess is not exist, process : %s", processId));
        }
        return ProcessDesignerDataHelper.getProcessDyById(processId);
    }

    /**
     * custom open a ProcessPublish form
     */
    public static void open(IFormView view, Long processId){
        // Null, zero and negative ids are rejected before any form is shown, so the dialog never
        // opens without a usable process id.
        if (processId == null || processId <= 0){
            throw new KDBizException("processId is illegal...");
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("pa_processpublish");
        formShowParameter.setCaption(ResManager.loadKDString("任务流发布", "PAProcessPublishFormPlugin_0", "macc-faf-formplugin"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("processId", processId.toString());
        view.showForm(formShowParameter);
    }
}
