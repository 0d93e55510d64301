/*
 * Before the save transaction, sets enable to "0" on every bill and clears the model reference
 * unless the bill's data source type equals the MODEL code.
 */
package kd.fi.pa.cvp;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.fi.pa.cost.CvprofitDataSourceTypeEnum;

public class CvprofitSchemaSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            dataEntity.set("enable", "0");
            // A null datasourcetype does not match the MODEL code, so the model is cleared in that
            // case too.
            if (!Objects.equals(CvprofitDataSourceTypeEnum.MODEL.getCode(), dataEntity.get("datasourcetype"))) {
                dataEntity.set("model", null);
            }
        }
    }
}
