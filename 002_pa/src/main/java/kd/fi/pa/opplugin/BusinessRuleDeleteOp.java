/*
 * Inside the delete transaction, removes the rule records referenced by the step entries of each
 * deleted business rule. Each step row's cardhandletype decides which referenced id is collected:
 * A for derivation rules, B for share rules, C for generate rules. Each non-empty id list is then
 * deleted from pa_derivationrule, pa_sharerulenew or pa_generaterule with one in-filter. An
 * exception thrown here aborts the operation.
 */
package kd.fi.pa.opplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 业务数据规则删除插件。
 */
public class BusinessRuleDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        final DynamicObject[] sucessObjs = e.getDataEntities();
        // With no bills there is nothing to look up, and sucessObjs[0] below needs at least one
        // element.
        if (sucessObjs.length <= 0) {
            return;
        }

        // 取出待删除数据的id数组
        Object[] ids = new Object[sucessObjs.length];
        int index = 0;
        for (final DynamicObject sucessObj : sucessObjs) {
            ids[index++] = sucessObj.get("id");
        }

        // The bills are reloaded by id using the first bill's entity name, so all bills in the
        // batch are treated as that type. The loaded copies provide stepentry.
        final Map<Object, DynamicObject> dataMap = BusinessDataServiceHelper
                .loadFromCache(ids, sucessObjs[0].getDynamicObjectType().getName());
        final List<Long> shareRuleIdList = new ArrayList<>(10);
        final List<Long> derivationRuleIdList = new ArrayList<>(10);
        final List<Long> generateRuleIdList = new ArrayList<>(10);
        for (final DynamicObject sucessObj : dataMap.values()) {
            final DynamicObjectCollection stepEntry = sucessObj.getDynamicObjectCollection("stepentry");
            for (final DynamicObject dynamicObject : stepEntry) {
                final String handType = dynamicObject.getString("cardhandletype");
                // Every row must carry A, B or C; any other value throws and no rule is deleted.
                switch (handType) {
                    case "A":
                        derivationRuleIdList.add(dynamicObject.getLong("cardderivationmodel_id"));
                        break;
                    case "B":
                        shareRuleIdList.add(dynamicObject.getLong("cardsharemodel_id"));
                        break;
                    case "C":
                        generateRuleIdList.add(dynamicObject.getLong("cardgeneratemodel_id"));
                        break;
                    default:
                        throw new KDBizException("unsupport cardhandletype");
                }
            }
        }
        // Empty lists are skipped, so no delete with an empty in-filter is issued; ids repeated
        // across rows are passed as they are.
        if (!shareRuleIdList.isEmpty()) {
            DeleteServiceHelper.delete("pa_sharerulenew",
                    new QFilter[] {new QFilter("id", QCP.in, shareRuleIdList)});
        }
        if (!derivationRuleIdList.isEmpty()) {
            DeleteServiceHelper.delete("pa_derivationrule",
                    new QFilter[] {new QFilter("id", QCP.in, derivationRuleIdList)});
        }
        if (!generateRuleIdList.isEmpty()) {
            DeleteServiceHelper.delete("pa_generaterule",
                    new QFilter[] {new QFilter("id", QCP.in, generateRuleIdList)});
        }

    }
}
