/*
 * After period share factor bills are deleted, removes each bill's row from the referenced share
 * factor's shareperiodentry and saves the share factors. A factor referenced by several bills in
 * the batch is kept in a local list, so all removals land on the same object and it is saved once
 * at the end.
 */
package kd.fi.pa.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.pa.utils.OperateUtils;

/**
 * 期间分摊因子 删除操作插件
 */
public class PeriodShareFactorDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        OperateUtils.addAllFields(e, this.billEntityType, this.operateMeta);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        // Only the delete operation key acts; other keys bound to this plugin do nothing.
        if ("delete".equals(operationKey)) {
            final DynamicObject[] dataEntities = e.getDataEntities();
            List<DynamicObject> sharefactorList = new ArrayList<DynamicObject>(dataEntities.length);
            for (DynamicObject dataEntity : dataEntities) {
                // The pk is cast to Long to match the long shareperiodid stored in the entry rows.
                final Long billPkValue = (Long) dataEntity.getPkValue();
                DynamicObject sharefactor = dataEntity.getDynamicObject("sharefactor");
                final Object sharefactorPk = sharefactor.getPkValue();
                DynamicObject cached = sharefactorList.stream()
                        .filter(f -> sharefactorPk.equals(f.getPkValue())).findFirst().orElse(null);
                // The referenced share factor is reloaded in full once per operation so that its
                // whole entry is saved.
                sharefactor = cached != null ? cached : BusinessDataServiceHelper.loadSingle(sharefactorPk, "pa_sharefactor");
                DynamicObjectCollection shareperiodEntry = sharefactor.getDynamicObjectCollection("shareperiodentry");
                // Rows whose shareperiodid equals the deleted bill's pk are dropped; compareTo
                // compares the Long values by number.
                shareperiodEntry.removeIf(r -> billPkValue.compareTo(r.getLong("shareperiodid")) == 0);
                // Remaining rows are ordered by period pk descending, for example 300, 200, 100;
                // seq is not renumbered here, unlike in the write-back plugin.
                shareperiodEntry.sort((r1, r2) -> ((Long) ((DynamicObject) r2.get("shareperiodperiod")).getPkValue()).compareTo(
                        (Long) ((DynamicObject) r1.get("shareperiodperiod")).getPkValue())
                );
                if (cached == null) {
                    sharefactorList.add(sharefactor);
                }
            }
            // One save covers all touched factors; with no bills the array is empty.
            SaveServiceHelper.save(sharefactorList.toArray(new DynamicObject[0]));
        }
    }
}
