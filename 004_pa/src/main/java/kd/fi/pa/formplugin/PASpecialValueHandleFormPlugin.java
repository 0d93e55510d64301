/*
 * Keeps a child dialog and its parent form in agreement on the fields listed in
 * PAShareRuleConstants.SPECIAL_FIELDS. When the dialog's data is created, each listed field is
 * copied from the parent model into the dialog's model. When the OK button is pressed, the same
 * fields are copied back into the parent, and the dialog then pushes the parent view's changes and
 * closes. A field is copied in either direction only when both entity types declare it. Both steps
 * do nothing if the dialog has no parent view.
 */
package kd.fi.pa.formplugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.pa.common.constant.PAShareRuleConstants;

public class PASpecialValueHandleFormPlugin extends AbstractFormPlugin {

    private final static String BUTTON_OK = "btnok";

    public PASpecialValueHandleFormPlugin() {
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click() would never receive the OK button, so edits would
        // never be written back to the parent.
        this.addClickListeners(BUTTON_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = this.getModel();
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return;
        }
        IDataModel parentViewModel = parentView.getModel();
        Map<String, IDataEntityProperty> fields = model.getDataEntityType().getFields();
        Map<String, IDataEntityProperty> parentModelFields = parentViewModel.getDataEntityType().getFields();
        // Copying only fields present in both entity types means a listed field that one form
        // lacks is skipped instead of being set on a property that does not exist.
        PAShareRuleConstants.SPECIAL_FIELDS.forEach(field -> {
            IDataEntityProperty property = fields.get(field);
            IDataEntityProperty parentProperty = parentModelFields.get(field);
            if (property != null && parentProperty != null) {
                model.setValue(field, parentViewModel.getValue(field));
            }
        });
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof Button) {
            Button button = (Button) source;
            String key = button.getKey();
            if (BUTTON_OK.equals(key)) {
                IDataModel model = this.getModel();
                IFormView view = this.getView();
                IFormView parentView = view.getParentView();
                if (parentView == null) {
                    return;
                }
                IDataModel parentViewModel = parentView.getModel();
                Map<String, IDataEntityProperty> fields = model.getDataEntityType().getFields();
                Map<String, IDataEntityProperty> parentModelFields = parentViewModel.getDataEntityType().getFields();
                // This mirrors afterCreateNewData in the opposite direction, so the parent ends up
                // holding whatever the user edited in the dialog.
                PAShareRuleConstants.SPECIAL_FIELDS.forEach(field -> {
                    IDataEntityProperty property = fields.get(field);
                    IDataEntityProperty parentProperty = parentModelFields.get(field);
                    if (property != null && parentProperty != null) {
                        parentViewModel.setValue(field, model.getValue(field));
                    }
                });
                // The parent view's action is sent before close so that the values just written
                // into the parent model are passed to the parent page.
                view.sendFormAction(parentView);
                view.close();
            }
        }
    }
}
