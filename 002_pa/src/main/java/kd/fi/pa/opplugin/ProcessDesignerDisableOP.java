/*
 * Registers the disable validator on the process designer disable operation, so each selected bill
 * is checked before it is disabled.
 */
package kd.fi.pa.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.fi.pa.validator.ProcessDesignerDisableValidator;

/**
 * <p>
 * 流程设计器禁用
 */
public class ProcessDesignerDisableOP extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Its entity key is the name of the entity type this operation is bound to.
        ProcessDesignerDisableValidator disableValidator = new ProcessDesignerDisableValidator();
        //设置验证键
        disableValidator.setEntityKey(billEntityType.getName());
        e.addValidator(disableValidator);
    }

}
