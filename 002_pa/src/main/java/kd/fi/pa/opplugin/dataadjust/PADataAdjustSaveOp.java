/*
 * Prepares, validates and pre-processes data-adjustment records on save. All fields are loaded,
 * two validators run, and before the transaction each record is passed to
 * PADataAdjustDataUtil.save.
 */
package kd.fi.pa.opplugin.dataadjust;

import java.text.ParseException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.fi.pa.dataAdjust.PADataAdjustDataUtil;
import kd.fi.pa.utils.OperateUtils;
import kd.fi.pa.validator.DataAdjustCrossOrgValidator;
import kd.fi.pa.validator.DataAdjustSaveValidator;

public class PADataAdjustSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads every field of the bill, so the validators and the save helper are not limited to
        // a hand-picked list.
        OperateUtils.addAllFields(e, billEntityType, operateMeta);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new DataAdjustSaveValidator());
        e.addValidator(new DataAdjustCrossOrgValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        if (!e.getOperationKey().equals("save")) {
            return;
        }
        DynamicObject[] dataEntities = e.getDataEntities();
        // A ParseException cancels the operation but the loop keeps going. Later records still
        // pass through the helper, and the cancel message left is the one from the last failure.
        for (DynamicObject dataEntity : dataEntities) {
            try {
                PADataAdjustDataUtil.save(dataEntity);
            } catch (ParseException parseException) {
                e.setCancel(true);
                e.setCancelMessage(parseException.getMessage());
            }
        }
    }
}
