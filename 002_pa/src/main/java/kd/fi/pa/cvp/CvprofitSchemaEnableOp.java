/*
 * Prepares an operation on the cost-volume-profit schema and attaches the schema save validator to
 * it. The tree entry fields and the data source type are added to the loaded field keys, because
 * the validator reads attribute, evaluation, fixed value and seq from each entry row. The
 * validator is given the entity name of the bill being operated on.
 */
package kd.fi.pa.cvp;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class CvprofitSchemaEnableOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("treeentryentity.pid");
        e.getFieldKeys().add("treeentryentity.seq");
        e.getFieldKeys().add("treeentryentity.reportitem");
        e.getFieldKeys().add("treeentryentity.attribute");
        e.getFieldKeys().add("treeentryentity.evaluation");
        // evaluation_tag is loaded because the validator checks the "_tag" companion of a large
        // text field instead of the field itself.
        e.getFieldKeys().add("treeentryentity.evaluation_tag");
        e.getFieldKeys().add("treeentryentity.fixedvalue");
        e.getFieldKeys().add("treeentryentity.remark");
        e.getFieldKeys().add("datasourcetype");
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
        final String entityKey = this.billEntityType.getName();
        CvprofitSchemaSaveValidator validator = new CvprofitSchemaSaveValidator();
        validator.setEntityKey(entityKey);
        e.addValidator(validator);
    }

}
