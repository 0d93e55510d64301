/*
 * Registers the submit validator on the process designer submit operation, so each selected bill
 * is checked before it is submitted.
 */
package kd.fi.pa.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.fi.pa.validator.ProcessDesignerSubmitValidator;

/**
 * <p>
 * 流程设计器提交
 */
public class ProcessDesignerSubmitOP extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        // Its entity key is the name of the entity type this operation is bound to.
        ProcessDesignerSubmitValidator submitValidator = new ProcessDesignerSubmitValidator();
        //设置验证键
        submitValidator.setEntityKey(billEntityType.getName());
        e.addValidator(submitValidator);
    }
}
