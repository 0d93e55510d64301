/*
 * Keeps each share factor's shareperiodentry in step with the period share factor bills that
 * reference it. On save, submit, unsubmit, audit or unaudit, all referenced share factors are
 * loaded in one call. For each bill, the entry row whose shareperiodid is the bill's pk is found
 * or added, and the bill's id, period, number and status are copied into it. The rows are then
 * re-sorted by period descending and seq is renumbered. All loaded share factors are saved in one
 * call inside the operation transaction.
 */
package kd.fi.pa.opplugin;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.pa.utils.OperateUtils;

/**
 * 期间分摊因子回写分摊因子插件。
 */
public class PeriodShareFactorWriteBackOp extends AbstractOperationServicePlugIn {

    /**
     * The operation keys that trigger the write-back; any other key leaves share factors
     * untouched. The set cannot be modified after static initialization.
     */
    private static final Set<String> operationKeys;

    /**
     * Maps each field on the share factor's entry row to its source field on the period bill, for
     * example shareperiodnum receives billno. Each key is set independently, so the map's
     * iteration order does not matter.
     */
    private static final Map<String, String> writeBackMappings;

    static {
        final HashSet<String> keySet = new HashSet<>(5);
        keySet.add("save");
        keySet.add("submit");
        keySet.add("unsubmit");
        keySet.add("audit");
        keySet.add("unaudit");
        operationKeys = Collections.unmodifiableSet(keySet);

        final HashMap<String, String> mappingMap = new HashMap<>();
        mappingMap.put("shareperiodid", "id");
        mappingMap.put("shareperiodperiod", "period");
        mappingMap.put("shareperiodnum", "billno");
        mappingMap.put("shareperiodstatus", "billstatus");
        writeBackMappings = Collections.unmodifiableMap(mappingMap);
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        OperateUtils.addAllFields(e, this.billEntityType, this.operateMeta);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        if (operationKeys.contains(operationKey)) {
            final DynamicObject[] periodShareFactorBills = e.getDataEntities();

            // Distinct pks are collected, so a factor shared by several bills is loaded once.
            Set<Object> shareFactorPks = Arrays.stream(periodShareFactorBills).map(dynamicObject -> dynamicObject.getDynamicObject("sharefactor").getPkValue()).collect(Collectors.toSet());
            DynamicObject[] shareFactors = BusinessDataServiceHelper.load(shareFactorPks.toArray(new Object[0]), MetadataServiceHelper.getDataEntityType("pa_sharefactor"));
            // Fewer loaded objects than distinct pks means some reference points to a record that
            // is not found. For example, pks {10, 11} with only 10 loaded cancels the operation
            // and throws.
            if (shareFactorPks.size() != shareFactors.length) {
                e.setCancelOperation(true);
                throw new KDBizException(ResManager.loadKDString("请检查所选的期间分摊因子，其“分摊因子”值为空或者不存在数据库中。",
                    "PeriodShareFactorWriteBackOp_0", "fi-pa-opplugin"));
            }

            // Indexes the loaded factors by pk; on a duplicate key the first one is kept.
            Map<Object, DynamicObject> shareFactorsMapping = Arrays.stream(shareFactors).collect(Collectors.toMap(DataEntityBase::getPkValue, value -> value, (oldValue, newValue) -> oldValue));

            for (int i = 0; i < periodShareFactorBills.length; i++) {
                final DynamicObject periodShareFactorBill = periodShareFactorBills[i];
                Object sharefactorObj = periodShareFactorBill.get("sharefactor");
                DynamicObject shareFactor = null;
                // The sharefactor value may be a raw Long id or a loaded object; both resolve to
                // the same mapped factor, and any other type throws.
                if (sharefactorObj instanceof Long) {
                    shareFactor = shareFactorsMapping.get(sharefactorObj);
                } else if (sharefactorObj instanceof DynamicObject) {
                    shareFactor = shareFactorsMapping.get(((DynamicObject)sharefactorObj).getPkValue());
                } else {
                    throw new KDBizException(ResManager.loadKDString("未知的数据类型。", "PeriodShareFactorWriteBackOp_1", "fi-pa-opplugin"));
                }

                DynamicObjectCollection shareperiodEntry = shareFactor.getDynamicObjectCollection("shareperiodentry");
                // The row is matched by comparing shareperiodid with the bill's pk as Long. If
                // none matches, a new row is appended, so the first save adds a row and later
                // operations update it.
                Optional<DynamicObject> first = shareperiodEntry.stream().filter(entryRow -> ((Long) periodShareFactorBill.getPkValue()).compareTo(entryRow.getLong("shareperiodid")) == 0).findFirst();
                DynamicObject shareperiodRow = first.orElseGet(shareperiodEntry::addNew);
                // Copies every mapped field, so status changes from submit or audit reach the row;
                // for example, shareperiodstatus takes billstatus.
                writeBackMappings.forEach((key, value) -> shareperiodRow.set(key, periodShareFactorBill.get(value)));
                // Sorting by period pk descending after each bill puts the row with the largest
                // period pk first; the comparator needs shareperiodperiod to be set on every row.
                shareperiodEntry.sort((r1, r2) -> ((Long) ((DynamicObject) r2.get("shareperiodperiod")).getPkValue()).compareTo(
                    (Long) ((DynamicObject) r1.get("shareperiodperiod")).getPkValue())
                );
                // seq is rewritten as 1..n in the sorted order, so three rows get 1, 2 and 3.
                IntStream.iterate(0, seed -> seed + 1).limit(shareperiodEntry.size()).forEach(r -> shareperiodEntry.get(r).set("seq", r + 1));
            }
            // Every loaded factor is saved once after all bills have been applied.
            SaveServiceHelper.save(shareFactors);
        }
    }
}
