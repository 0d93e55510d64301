/*
 * Rewrites the execparentbillid of an analysis model's detail rows to their summaryid, for one
 * period and a set of organizations. updateExecParent checks its inputs and passes the first
 * period to doReset. doReset resolves the detail entity, table and dimension field names from the
 * cached model, reads the off-amortize rows, and groups them into distinct pairs. It then runs one
 * batch update inside a new transaction. Any failure surfaces as a KDBizException.
 */
package kd.fi.pa.mservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.enums.DataStatusEnum;
import kd.fi.pa.model.anamodel.AnalysisModelDimension;
import kd.fi.pa.model.anamodel.AnalysisModelTable;

/**
 * @description 将查询的摊销明细按 execparentbillid 和 summaryid 分组，
 * 然后把明细中原 execparentbillid 的值更新为对应的 summaryid。
 */
public class AfterSyncDataServiceImpl implements AfterSyncDataService
{

    private static final Log logger = LogFactory.getLog(AfterSyncDataServiceImpl.class);

    /**
     * Returns true once doReset completes; it never returns false, since every failure throws.
     */
    @Override
    public boolean updateExecParent(Long modelId, List<Long> periodIds, Set<Long> orgIds){
        try {
            // Checks run in the order model, organizations, periods, so only the first missing
            // input is reported.
            if (modelId == null || modelId == 0) {
                throw new KDBizException(ResManager.loadKDString("分析模型不能为空。", "DataAdjustDataServiceImpl_0", "", new Object[0]));
            } else if (orgIds == null || orgIds.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("组织不能为空。", "DataAdjustDataServiceImpl_1", "", new Object[0]));
            } else if (periodIds == null || periodIds.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("期间不能为空。", "DataAdjustDataServiceImpl_2", "", new Object[0]));
            }
            // Only the first period id is used; any later entries are ignored.
            doReset(modelId, periodIds.get(0), orgIds);
            return true;
        }catch (Exception e){
            // Catches the validation exceptions above as well and wraps them again, with the
            // original message in the error code.
            throw new KDBizException(e, new ErrorCode("AmortizeServiceImpl.exception", e.getMessage()));
        }
    }

    private void doReset(Long modelId, Long period, Set<Long> orgs){
        DynamicObject analysisModel = BusinessDataServiceHelper.loadSingleFromCache(modelId, "pa_analysismodel");

        AnalysisModelTable analysisModelTable = new AnalysisModelTable(analysisModel);
        String detailEntityName = analysisModelTable.buildDetailEntityNum();
        String detailTable = analysisModelTable.buildDetailTableNum();
        AnalysisModelDimension analysisModelDimension = new AnalysisModelDimension(analysisModel);
        String periodNumber = analysisModelDimension.getPeriodDim().getNumber();
        String orgNumber = analysisModelDimension.getOrgDim().getNumber();
        String selectFields = "summaryid,execparentbillid";

        // requiresNew gives the update its own transaction, separate from any transaction of the
        // caller.
        try(TXHandle handle = TX.requiresNew("AfterSyncDataServiceImpl#updateExecParent")){
            try {
                List<Object[]> paramList = new ArrayList<>(1000);
                // Reads off-amortize rows of the single period whose organization is in the given
                // set.
                try(DataSet dataSet = QueryServiceHelper.queryDataSet("AmortizeServiceImpl.updateExecParent", detailEntityName, selectFields, new QFilter[]{new QFilter("datastatus", "=", DataStatusEnum.OFF_AMORTIZE.getLongCode()), new QFilter(periodNumber, "=", period), new QFilter(orgNumber, "in", orgs)}, null);) {
                    // Grouping yields each distinct (execparentbillid, summaryid) pair once, so a
                    // parent shared by many detail rows gives one update parameter.
                    GroupbyDataSet groupByDataSet = dataSet.groupBy(new String[]{"execparentbillid", "summaryid"});
                    DataSet groupedRows = groupByDataSet.finish();
                    /**
                     * 按 execparentbillid 和 summaryid 分组，收集更新参数：新值为 summaryid，条件为原 execparentbillid。
                     */
                    while (groupedRows.hasNext()){
                        Row row = groupedRows.next();
                        Long summaryId = row.getLong("summaryid");
                        Long execParentId = row.getLong("execparentbillid");
                        // The order matches the placeholders: summaryId fills the set clause and
                        // execParentId fills the where clause.
                        Object[] busParams = {summaryId,execParentId};
                        paramList.add(busParams);
                    }
                }
                StringBuilder sb = new StringBuilder();
                sb.append(" update ").append(detailTable);
                sb.append(" set fexecparentbillid = ?");
                sb.append(" where fexecparentbillid = ?");
                // When no rows matched, no batch is sent.
                if (!paramList.isEmpty()) {
                    DB.executeBatch(DBRoute.of("fias"), sb.toString(), paramList);
                }
            }catch (Throwable t) {
                // Marking rollback before rethrowing undoes the transaction's work when the handle
                // closes.
                handle.markRollback();
                logger.error(t);
                throw new KDBizException(t, new ErrorCode("", t.getMessage()));
            }
        }
    }
}
