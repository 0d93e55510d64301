/*
 * After data-adjustment records are deleted, removes their entry data by primary key through
 * PADataAdjustDataUtil.deleteSubEntryData.
 */
package kd.fi.pa.opplugin.dataadjust;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.fi.pa.dataAdjust.PADataAdjustDataUtil;

public class PADataAdjustDeleteOp  extends AbstractOperationServicePlugIn {


    /**
     * 删除主表后，删除分录表数据
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e){
        // Any other operation key routed to this plug-in leaves the entry data untouched.
        if (!e.getOperationKey().equals("delete")) {
            return;
        }
        DynamicObject[] dataEntities = e.getDataEntities();
        // Each primary key is cast to Long, so record ids must be Long values.
        Long[] pks = Arrays.stream(dataEntities).map(d->(Long)d.getPkValue()).toArray(Long[]::new);
        PADataAdjustDataUtil.deleteSubEntryData(pks);

    }
}
