/*
 * Handles the save operation for period share factor bills: it requests all fields of the bill and
 * operation to be loaded and registers PeriodShareFactorSaveValidator, which checks each bill
 * before save.
 */
package kd.fi.pa.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.pa.utils.OperateUtils;
import kd.fi.pa.validator.PeriodShareFactorSaveValidator;

/**
 * 期间分摊因子保存操作插件
 */
public class PeriodShareFactorSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        OperateUtils.addAllFields(e, this.billEntityType, this.operateMeta);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new PeriodShareFactorSaveValidator());
    }
}
