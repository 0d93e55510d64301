/*
 * Resets the bill status and adjustment status of data adjustment bills ("pa_dataadjust") for an
 * analysis model, a set of creating organizations and one period. fetchDataPostProcess checks the
 * inputs and picks the period, then resetDataadjustData does the work in a new transaction. It
 * loads two non-overlapping groups: bills matched by a summary entry with adjtype "0", which are
 * always reset to "A"/"1", and the remaining bills, whose change depends on their current status.
 * Both groups go through DataAdjustUtils.checkAndUpdateUnvalidRow and are saved together in one
 * call. Any failure marks the transaction for rollback and is rethrown as KDBizException.
 */
package kd.fi.pa.mservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.pa.dataAdjust.DataAdjustUtils;

public class DataAdjustDataServiceImpl implements DataAdjustDataService {

    private static final Log logger = LogFactory.getLog(DataAdjustDataServiceImpl.class);

    @Override
    public boolean fetchDataPostProcess(Set<Long> orgIdSet, Set<Long> periodIdSet, Long modelId) {

        try {
            // A model id of 0 is rejected the same way as null; these validation exceptions are
            // caught below and wrapped again.
            if (modelId == null || modelId.longValue() == 0) {
                // 分析模型不能为空
                throw new KDBizException(ResManager.loadKDString("分析模型不能为空。", "DataAdjustDataServiceImpl_0", "", new Object[0]));
            }
            if (orgIdSet == null || orgIdSet.isEmpty()) {
                // 组织不能为空
                throw new KDBizException(ResManager.loadKDString("组织不能为空。", "DataAdjustDataServiceImpl_1", "", new Object[0]));
            }
            if (periodIdSet == null || periodIdSet.isEmpty()) {
                // 期间不能为空
                throw new KDBizException(ResManager.loadKDString("期间不能为空。", "DataAdjustDataServiceImpl_2", "", new Object[0]));
            }
            // 取第一个期间
            Long periodId = periodIdSet.stream().findFirst().get();
            // Only one period is processed, the first one the set's iterator yields; any other ids
            // in periodIdSet are ignored.
            this.resetDataadjustData(modelId, orgIdSet, periodId);
        } catch (Exception e) {
            // Every exception, including the validation ones above, is rethrown wrapped with this
            // error code, so callers never see false.
            throw new KDBizException(e, new ErrorCode("DataAdjustDataServiceImpl.exception", e.getMessage()));
        }

        // Reached only when the reset finished without throwing.
        return true;
    }

    /**
     * @Description 数组转list
     * @Params [bill]
     */
    private List<DynamicObject> dynArrayConvertoList(DynamicObject[] bill) {
        // Empty or null input yields a new ArrayList, so the caller can still addAll into the
        // result.
        if (bill == null || bill.length == 0) {
            return new ArrayList<>(0);
        } else {
            return Arrays.stream(bill).collect(Collectors.toList());
        }
    }

    private List<String> getBillNo(List<DynamicObject> billList) {
        // Collects bill numbers only for the log lines in resetDataadjustData.
        return billList.stream().map(e -> e.getString("billno")).collect(Collectors.toList());
    }

    /**
     * @Description 在新事务中重置数据调整单的单据状态和调整状态并保存
     * @Params [分析模型、组织、期间]
     */
    private void resetDataadjustData(Long analysisModelId, Set<Long> org, Long period) {
        // 1. 查询单据
        try (TXHandle txHandle = TX.requiresNew("DataAdjustDataServiceImpl#resetDataadjustData")) {
            // requiresNew gives the reset its own transaction, so its commit or rollback is
            // separate from any transaction the caller holds.
            try {
                logger.info("resetDataadjustData.start");
                DynamicObject[] adjtypeBill = resetDataAdjustAdjTypeBill(analysisModelId, org, period);
                List<DynamicObject> adjtypeBillList = dynArrayConvertoList(adjtypeBill);
                logger.info("adjTypeBillList:" + getBillNo(adjtypeBillList).toString());
                // The first group is passed in, possibly null, so the second query can leave out
                // the bills already reset.
                List<DynamicObject> addTypeBillList = dynArrayConvertoList(resetDataAdjustAddTypeBill(adjtypeBill, analysisModelId, org, period));
                logger.info("addTypeBillList:" + getBillNo(addTypeBillList).toString());
                // Both groups are merged so they are saved in a single save call.
                adjtypeBillList.addAll(addTypeBillList);
                // Skips the save when neither query found any bill.
                if (!adjtypeBillList.isEmpty()) {
                    SaveServiceHelper.save(adjtypeBillList.toArray(new DynamicObject[0]));
                }
                logger.info("resetDataadjustData.end");
            } catch (Throwable ex) {
                // 事务回滚
                txHandle.markRollback();
                logger.error(ex);
                // Rethrown after marking rollback so the caller also sees the failure.
                throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
            }
        }
    }

    /**
     * Only these fields are loaded on each bill, and those bills are what gets saved back.
     */
    private String getDataAdjustFields() {
        String fields = String.join(",",
                "id", "analysismodel", "billno",
                "period",
                "billstatus", "adjuststatus");
        return fields;
    }

    // 按分析模型、创建组织、期间过滤
    private QFilter getDataadjustCommonFilter(Long analysisModelId, Set<Long> org, Long period) {
        // Period uses "in" with a single id, so it behaves as an equality match.
        return new QFilter("analysismodel", "=", analysisModelId)
                .and("createorg", "in", org)
                .and(new QFilter("period", "in", period));
    }

    // 获得分录调整类型为0的单据并重置状态
    private DynamicObject[] resetDataAdjustAdjTypeBill(Long analysisModelId, Set<Long> org, Long period) {
        // The extra filter is on the summary entry field adjtype, so bills are selected by the
        // value in their entries.
        DynamicObject[] adjTypeDataAdjustBill = BusinessDataServiceHelper.load("pa_dataadjust", getDataAdjustFields(),
                new QFilter[]{getDataadjustCommonFilter(analysisModelId, org, period),
                        new QFilter("summaryentry.adjtype", "=", "0")});

        if (adjTypeDataAdjustBill == null || adjTypeDataAdjustBill.length == 0) {
            // Returns null, not an empty array, when nothing matches; both callers handle null.
            return null;
        } else {
            // Every bill in this group is set back to billstatus "A" and adjuststatus "1",
            // whatever its current values.
            Arrays.stream(adjTypeDataAdjustBill).parallel().forEach(e -> {
                e.set("billstatus", "A");
                e.set("adjuststatus", "1");
            });
            DataAdjustUtils.checkAndUpdateUnvalidRow(adjTypeDataAdjustBill);
            return adjTypeDataAdjustBill;
        }
    }

    // 获得其余单据并重置状态
    private DynamicObject[] resetDataAdjustAddTypeBill(DynamicObject[] adjTypeDataAdjustBill, Long analysisModelId, Set<Long> org, Long period) {
        DynamicObject[] addNewAdjBills;
        if (adjTypeDataAdjustBill == null || adjTypeDataAdjustBill.length == 0) {
            addNewAdjBills = BusinessDataServiceHelper.load("pa_dataadjust", getDataAdjustFields(),
                    new QFilter[]{getDataadjustCommonFilter(analysisModelId, org, period)});
        } else {
            // Primary keys of the first group, used to exclude those bills from this load.
            List<Object> adjTypeIds = Arrays.stream(adjTypeDataAdjustBill).map(DataEntityBase::getPkValue).collect(Collectors.toList());
            addNewAdjBills = BusinessDataServiceHelper.load("pa_dataadjust", getDataAdjustFields(),
                    new QFilter[]{getDataadjustCommonFilter(analysisModelId, org, period),
                            new QFilter("id", "not in", adjTypeIds)});
        }
        // 排除需要更改状态的条件
        List<String> excludeAdjustStatus = Arrays.asList("1", "2", "0");
        for (DynamicObject dynamicObject : addNewAdjBills) {
            String adjuststatus = dynamicObject.getString("adjuststatus");
            String billstatus = dynamicObject.getString("billstatus");
            // For example, billstatus "B" or "C" with adjuststatus "1" keeps its billstatus and
            // only gets adjuststatus "1". "C" with "2" falls through to the full reset below.
            if ("B".equals(billstatus) || ("C".equals(billstatus) && "1".equals(adjuststatus))) {
                dynamicObject.set("adjuststatus", "1");
                continue;
            }
            // Billstatus "E" keeps its status when adjuststatus is "0", "1" or "2".
            if ("E".equals(billstatus) && excludeAdjustStatus.contains(adjuststatus)) {
                // 仅更改调整状态
                dynamicObject.set("adjuststatus", "1");
                continue;
            }
            // Any other combination is fully reset to "A"/"1", the same as the adjtype "0" group.
            dynamicObject.set("billstatus", "A");
            dynamicObject.set("adjuststatus", "1");
        }
        // Applied to this group as well, so both groups get the same row check before saving.
        DataAdjustUtils.checkAndUpdateUnvalidRow(addNewAdjBills);
        return addNewAdjBills;
    }

}
