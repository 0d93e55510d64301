/*
 * Registers the save validator on the process designer save operation, so each bill is checked
 * before it is saved.
 */
package kd.fi.pa.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.fi.pa.validator.ProcessDesignerSaveValidator;

/**
 * <p>
 * 流程设计器保存
 */

public class ProcessDesignerSaveOP extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        // A new validator is made for each run, keyed to the name of the entity type the operation
        // is bound to.
        ProcessDesignerSaveValidator processDesignerSaveValidator = new ProcessDesignerSaveValidator();
        //设置验证键
        processDesignerSaveValidator.setEntityKey(billEntityType.getName());
        e.addValidator(processDesignerSaveValidator);
    }

}
