/*
 * Drives a dialog that edits one sequence-flow relation of a task arrangement, identified by the
 * relationId custom parameter. On creation it finds the relation and fills relationid and
 * relationnumber. When the parent view is a pa_taskarrangement form, it searches that form's
 * relationentryentity rows; otherwise it searches the stored arrangement that contains the
 * relation. Later edits to relationnumber are written into the matching parent entry row, and a
 * form action is then sent to the parent. When the parent is not a task arrangement, edits stay
 * local, and all errors are rethrown as KDBizException with the original message.
 */
package kd.fi.pa.formplugin.arrangement;

import java.util.EventObject;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PAProcessRelationInfoFormPlugin extends AbstractFormPlugin {


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        try{
            initRelationField();
        } catch(Exception ex){
            throw new KDBizException(ex.getMessage());
        }
    }

    /**
     * init relation information
     */
    private void initRelationField() {
        IDataModel model = this.getModel();
        DynamicObject currentRelationModel = getCurrentRelationModel();
        model.setValue("relationid", currentRelationModel.getString("relationid"));
        // Keeps the existing number; otherwise seeds a default number from the current millisecond
        // clock, so two dialogs opened in the same millisecond get the same number.
        String relationNumber = currentRelationModel.getString("relationnumber");
        model.setValue("relationnumber", StringUtils.isBlank(relationNumber) ? "SequenceFlow-" + System.currentTimeMillis() : relationNumber);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Only the first entry of the change set is read, so the value taken is the one for the
        // first changed row.
        Object newValue = e.getChangeSet()[0].getNewValue();
        try{
            IDataModel processModel = getProcessModel();
            if (processModel != null){
                // The row is resolved on every change; see getCurrentRelationIndex for how it
                // falls back to row 0.
                int currentRelationIndex = getCurrentRelationIndex();
                // relationnumber is the only property mirrored to the parent; relationid is only
                // set at init and ignored; any other property change throws.
                switch (propName){
                    case "relationid":
                        break;
                    case "relationnumber":
                        processModel.setValue("relationnumber", newValue, currentRelationIndex);
                        sendActionToParentView();
                        break;
                    default:
                        throw new KDBizException("[PAProcessRelationInfoFormPlugin#propertyChanged] : unSupport propertyChange...");
                }
            }
        } catch(Exception ex){
            throw new KDBizException(ex.getMessage());
        }
    }

    /**
     * return process model relationId index
     */
    private int getCurrentRelationIndex(){
        // Stays 0 when no row matches, so an unmatched relationId writes into the first entry row;
        // the loop does not stop at a match, so with duplicate ids the last matching row wins.
        int relationIndex = 0;

        // find current relation entry index
        String currentRelationId = getCurrentRelationId();
        IDataModel processModel = getProcessModel();
        if (processModel != null){
            for (int i = 0; i < processModel.getEntryEntity("relationentryentity").size(); i++) {
                DynamicObject relationEntry = processModel.getEntryEntity("relationentryentity").get(i);
                // Reads the field as "relationid", the same key getCurrentRelationModel filters on.
                if (currentRelationId.equals(relationEntry.getString("relationid"))){
                    relationIndex = i;
                }
            }
        }
        return relationIndex;
    }

    /**
     * return custom param relationId
     */
    private String getCurrentRelationId(){
        // Both the init path and the change path go through this method, so a blank or missing id
        // stops every lookup here.
        String currentRelationId = (String) this.getView().getFormShowParameter().getCustomParam("relationId");
        if (StringUtils.isBlank(currentRelationId)){
            throw new KDBizException("[PAProcessRelationInfoFormPlugin#getCurrentRelationId] : relationId is empty...");
        }
        return currentRelationId;
    }

    /**
     * return custom param relationId db object
     */
    private DynamicObject getCurrentRelationModel(){
        String currentRelationId = getCurrentRelationId();

        // find current relation dy
        IDataModel processModel = getProcessModel();
        DynamicObjectCollection relationEntryOfProcess;
        if (processModel != null){
            relationEntryOfProcess = processModel.getEntryEntity("relationentryentity");
        } else{
            // Without a task-arrangement parent, the one arrangement whose relation entries
            // contain this id is loaded from the database.
            DynamicObject processDy = BusinessDataServiceHelper.loadSingle("pa_taskarrangement", new QFilter("relationentryentity" + "." + "relationid", "=", currentRelationId).toArray());
            relationEntryOfProcess = processDy.getDynamicObjectCollection("relationentryentity");
        }

        // The first entry whose relationid equals the parameter is used; an empty or non-matching
        // collection raises the error below.
        Optional<DynamicObject> currentRelationOption = relationEntryOfProcess.stream().filter(entry -> currentRelationId.equals(entry.getString("relationid"))).findFirst();
        if (!currentRelationOption.isPresent()){
            throw new KDBizException("[PAProcessRelationInfoFormPlugin#getCurrentRelationModel] : currentRelation is not exist...");
        }
        return currentRelationOption.get();
    }

    /**
     * return parent task arrangement model, or null when the parent is not one
     */
    private IDataModel getProcessModel(){
        IFormView parentView = this.getView().getParentView();
        // Checks the parent's form id, so any other kind of parent yields null and propertyChanged
        // then skips the write-back.
        if (parentView != null && "pa_taskarrangement".equals(parentView.getFormShowParameter().getFormId())){
            return parentView.getModel();
        }
        return null;
    }

    /**
     * 数据变化通知父窗口刷新
     */
    private void sendActionToParentView(){
        IFormView parentView = this.getView().getParentView();
        if( parentView != null){
            // Lets the parent process the value just written into its model; no action is sent
            // when the dialog has no parent.
            this.getView().sendFormAction(parentView);
        }
    }
}
