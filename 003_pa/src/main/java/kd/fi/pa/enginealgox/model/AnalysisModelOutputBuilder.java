/*
 * Builds write outputs for an analysis model's summary and detail tables from a row schema and SQL
 * produced by SqlUtil. Insert outputs write to the database key chosen at construction from the
 * table's isUseCk flag. Update outputs always target "fias". When the table reports sharding
 * fields, the output is an XDbGroupOutput keyed on them; when the set is empty, it is a plain
 * XDbOutput.
 */
package kd.fi.pa.enginealgox.model;

import java.util.Set;

import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;
import kd.fi.pa.algox.XDbGroupOutput;
import kd.fi.pa.algox.XDbOutput;
import kd.fi.pa.enginealgox.utils.SqlUtil;
import kd.fi.pa.helper.PACustomParamHelper;
import kd.fi.pa.model.anamodel.AnalysisModelTable;

/**
 * @description: 分析模型的 Output
 */
public class AnalysisModelOutputBuilder {

    /**
     * Supplies the table numbers, the sharding field sets and the isUseCk flag that the outputs
     * depend on.
     */
    private final AnalysisModelTable analysisModelTable;
    /**
     * 数据源库
     */
    private final String dbKey;

    public AnalysisModelOutputBuilder(AnalysisModelTable analysisModelTable) {
        this.analysisModelTable = analysisModelTable;
        // The key is fixed once per builder, and only buildInsertOutput reads it.
        if (analysisModelTable.isUseCk()) {
            this.dbKey = "fias.ck";
        } else {
            this.dbKey = "fias";
        }
    }

    public Output buildInsertSummaryOutput(RowMeta opRowMeta) {
        return buildInsertOutput(opRowMeta, true);
    }

    public Output buildUpdateSummaryOutput(RowMeta opRowMeta) {
        Set<String> shardingFieldSet = analysisModelTable.buildSummaryShardingFields();
        String summaryTableNumber = analysisModelTable.buildSummaryTableNum();
        // The sharding fields are passed as the set to exclude when SqlUtil builds the update
        // statement for the summary table.
        String modelUpdateSQL = SqlUtil.getUpdateSQLExcludeFields(opRowMeta, summaryTableNumber, shardingFieldSet);
        if (!shardingFieldSet.isEmpty()) {
            String[] shardingFields = shardingFieldSet.toArray(new String[0]);
            // The update variant passes the sharding array in both array positions, along with
            // true and the table number. The insert variant instead passes an empty second array
            // and no table number.
            return new XDbGroupOutput("fias", modelUpdateSQL, opRowMeta, shardingFields, shardingFields,
                    true, summaryTableNumber);
        }
        // 不存在分表的情况下
        return new XDbOutput("fias", modelUpdateSQL, opRowMeta);
    }

    public Output buildInsertDetailOutput(RowMeta opRowMeta) {
        return buildInsertOutput(opRowMeta, false);
    }

    public Output buildUpdateDetailOutput(RowMeta opRowMeta) {
        Set<String> shardingFieldSet = analysisModelTable.buildDetailShardingFields();
        String detailTableNumber = analysisModelTable.buildDetailTableNum();
        String modelDetailUpdateSQL = SqlUtil.getUpdateSQLExcludeFields(opRowMeta, detailTableNumber, shardingFieldSet);
        if (!shardingFieldSet.isEmpty()) {
            String[] shardingFields = shardingFieldSet.toArray(new String[0]);
            return new XDbGroupOutput("fias", modelDetailUpdateSQL, opRowMeta, shardingFields
                    , shardingFields, true, detailTableNumber);
        }
        // With no sharding fields, the update goes through a single plain output on "fias".
        return new XDbOutput("fias", modelDetailUpdateSQL, opRowMeta);
    }

    private Output buildInsertOutput(RowMeta opRowMeta, boolean isSummary) {
        // isSummary selects both the table number and the sharding set, so one helper serves the
        // summary and detail inserts.
        String tableNumber = isSummary ? analysisModelTable.buildSummaryTableNum() : analysisModelTable.buildDetailTableNum();
        if (analysisModelTable.isUseCk() && PACustomParamHelper.isCkUseFileOutput()) {
        }

        String insertSql = SqlUtil.getInsertSQL(opRowMeta, tableNumber);
        Set<String> shardingFieldSet = isSummary ? analysisModelTable.buildSummaryShardingFields() : analysisModelTable.buildDetailShardingFields();

        // An empty sharding set means the table is not split, so one output writes every row.
        if (shardingFieldSet.isEmpty()) {
            // 不存在分表的情况下
            return new XDbOutput(dbKey, insertSql, opRowMeta);
        } else {
            String[] shardingFields = shardingFieldSet.toArray(new String[0]);
            // The sharding fields group the insert, and the second array is left empty.
            return new XDbGroupOutput(dbKey, insertSql, opRowMeta, shardingFields, new String[0]);
        }
    }
}
