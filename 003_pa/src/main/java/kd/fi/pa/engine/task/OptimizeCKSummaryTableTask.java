/*
 * Forces a merge of a summary table, then waits until no duplicate dimension groups remain, and
 * reports the outcome as a Result. call first runs the duplicate check and returns at once if
 * there are none. Otherwise it issues the optimize statement and re-runs the same check after each
 * sleep. The constructor resolves the database route once from the summary entity's metadata, and
 * both the check and the optimize statement use it.
 */
package kd.fi.pa.engine.task;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.pa.builder.SqlBuilder;
import kd.fi.pa.helper.QFilterHelper;

public class OptimizeCKSummaryTableTask implements Callable<OptimizeCKSummaryTableTask.Result> {

    private static final Log logger = LogFactory.getLog(OptimizeCKSummaryTableTask.class);

    private final String summaryTableNum;

    private final String partition;

    private final DBRoute dbRoute;

    private final QFilter queryQFilter;

    private final List<String> groupDimFields;

    public OptimizeCKSummaryTableTask(String summaryTableNum, String partition, QFilter queryQFilter, List<String> groupDimFields){
        this.summaryTableNum = summaryTableNum;
        this.partition = partition;
        MainEntityType summaryTableEntityType = EntityMetadataCache.getDataEntityType(summaryTableNum);
        this.dbRoute = DBRoute.of(summaryTableEntityType.getDBRouteKey());
        this.queryQFilter = queryQFilter;
        this.groupDimFields = groupDimFields;
    }

    /**
     * 对CK汇总表执行optimize，然后轮询检查数据是否合并完成；轮询间隔逐步加长（1s、5s、60s）。
     */
    @Override
    public Result call(){
        try {
            boolean dataMerged = checkCKSummaryDataMerged();
            if (dataMerged) {
                return new Result(true);
            }

            optimizeTable();

            // There are 60 rounds: indices 0-10 sleep 1s (11s), 11-19 sleep 5s (45s) and 20-59
            // sleep 60s (2400s), so the task gives up with false after about 41 minutes.
            for (int i = 0; i < 60; i++) {
                if (i <= 10) {
                    Thread.sleep(1000);
                } else if (i < 20){
                    Thread.sleep(5000);
                } else {
                    Thread.sleep(60000);
                }
                dataMerged = checkCKSummaryDataMerged();
                if (dataMerged) {
                    return new Result(true);
                }
            }

        } catch (Exception e) {
            logger.error("optimize table error", e);
        }
        return new Result(false);
    }

    private boolean checkCKSummaryDataMerged() {
        // A null filter leaves nothing to verify, so the data counts as merged and call returns
        // success without optimizing.
        if (queryQFilter == null) {
            return true;
        }
        String filterSql = QFilterHelper.toSql(queryQFilter);
        // Each dimension number becomes a column name with an f prefix, so [org, period] gives
        // "forg,fperiod". The query returns a row for every filtered group with more than one row,
        // so an empty result means merged.
        String groupSql = groupDimFields.stream().map(field -> "f" + field).collect(Collectors.joining(","));
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select 1 from t_" + summaryTableNum)
                .append("where")
                .append(filterSql)
                .append("group by " + groupSql)
                .append("having count(1) > 1");
        try (DataSet dataSet = DB.queryDataSet("checkCKSummaryMerged", dbRoute, sqlBuilder.toSql())) {
            if (!dataSet.hasNext()) {
                return true;
            }
        }
        return false;
    }

    private void optimizeTable() {
        // With a partition, only that partition is optimized; checkCKSummaryMerged passes the
        // start period id here.
        if (StringUtils.isNotEmpty(partition)) {
            DB.execute(dbRoute, "/*dialect*/ optimize table t_" + summaryTableNum + " partition '" + partition + "' final");
        } else {
            DB.execute(dbRoute, "/*dialect*/ optimize table t_" + summaryTableNum + " final");
        }
    }


    public static final class Result {

        private boolean success;

        public Result(boolean success){
            this.success = success;
        }

        public boolean isSuccess() {
            return success;
        }

    }

}
