/*
 * Registers the publish validator on the process designer publish operation, so each selected bill
 * is checked before it is published.
 */
package kd.fi.pa.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.fi.pa.validator.ProcessDesignerPublishValidator;

/**
 * <p>
 * 流程设计器发布
 */
public class ProcessDesignerPublishOP extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        // A new validator is made for each run, and its entity key is the name of the entity type
        // this operation is bound to.
        ProcessDesignerPublishValidator processDesignerPublishValidator = new ProcessDesignerPublishValidator();
        //设置验证键
        processDesignerPublishValidator.setEntityKey(billEntityType.getName());
        e.addValidator(processDesignerPublishValidator);
    }

}
