/*
 * Registers the unaudit validator on the process designer unaudit operation, so each selected bill
 * is checked before it is unaudited.
 */
package kd.fi.pa.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.fi.pa.validator.ProcessDesignerUnAuditValidator;

/**
 * <p>
 * 流程设计器反审
 */
public class ProcessDesignerUnAuditOP extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        // Its entity key is the name of the entity type this operation is bound to.
        ProcessDesignerUnAuditValidator unAuditValidator = new ProcessDesignerUnAuditValidator();
        //设置验证键
        unAuditValidator.setEntityKey(billEntityType.getName());
        e.addValidator(unAuditValidator);
    }

}
