/*
 * Registers the delete validator on the process designer delete operation, so each selected bill
 * is checked before it is deleted.
 */
package kd.fi.pa.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.fi.pa.validator.ProcessDesignerDeleteValidator;

/**
 * 流程设计器删除
 */

public class ProcessDesignerDeleteOP extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        // Its entity key is the name of the entity type this operation runs on.
        ProcessDesignerDeleteValidator deleteValidator = new ProcessDesignerDeleteValidator();
        //设置验证键
        deleteValidator.setEntityKey(billEntityType.getName());
        e.addValidator(deleteValidator);
    }
}
