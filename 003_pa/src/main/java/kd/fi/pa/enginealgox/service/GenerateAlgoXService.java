/*
 * Builds and commits an AlgoX job that writes rows produced by the generate rules into the
 * analysis model tables. execute creates the business and job DTOs, opens a session, wires the
 * pipeline in process and commits the session only after that. pretreatmentDetailData takes the
 * dataset from PAGenerateRuleHelper and maps it into the summary select layout with
 * GenerateResultMapFunction. process then splits the rows by collect status: detail rows are
 * inserted, and summary rows are either derived from detail rows and inserted (CK tables) or taken
 * from collect rows and written through an update output.
 */
package kd.fi.pa.enginealgox.service;

import java.util.List;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Field;
import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.pa.enginealgox.func.BasicResultMapFunction;
import kd.fi.pa.enginealgox.func.generate.GenerateResultMapFunction;
import kd.fi.pa.enginealgox.func.summary.AccountPltypeCalcMeasureMapFunction;
import kd.fi.pa.enginealgox.func.summary.DetailToSummaryMapFunction;
import kd.fi.pa.enginealgox.model.AnalysisModelFieldBuilder;
import kd.fi.pa.enginealgox.model.AnalysisModelOutputBuilder;
import kd.fi.pa.enginealgox.model.AnalysisModelRowMetaBuilder;
import kd.fi.pa.enginealgox.model.business.GenerateBusinessDTO;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;
import kd.fi.pa.enginealgox.model.job.GenerateJobDTO;
import kd.fi.pa.enums.PACollectStatusEnum;
import kd.fi.pa.model.anamodel.AnalysisModelTable;
import kd.fi.pa.rule.PAGenerateRuleHelper;

public class GenerateAlgoXService {
    private static final Log logger = LogFactory.getLog(GenerateAlgoXService.class);

    /**
     * Entry point for callers that hold only the configuration manager; it builds the business DTO
     * and hands off to the overload below.
     */
    public void execute(ConfigDTOManager configDTOManager, String jobId, String jobName) {
        logger.info("[FI-PA] AlgoXExecute GenerateAlgoXService execute begin!");
        execute(new GenerateBusinessDTO(configDTOManager), jobId, jobName);
        logger.info("[FI-PA] AlgoXExecute GenerateAlgoXService execute end!");
    }

    public void execute(GenerateBusinessDTO businessDTO, String jobId, String jobName) {
        // The job DTO is built before the session and is passed through to the generate rule
        // helper that supplies the source dataset.
        GenerateJobDTO generateJobDTO = new GenerateJobDTO(businessDTO);
        logger.info("[FI-PA] AlgoXExecute GenerateAlgoXService create DTO end!");

        JobSession session = AlgoX.createSession(jobName, jobId);
        process(session, businessDTO, generateJobDTO);
        // Commit follows process so all declared outputs belong to the job; the job is given up to
        // one day.
        session.commit(1, TimeUnit.DAYS);
        logger.info("[FI-PA] AlgoXExecute GenerateAlgoXService create JOB end!");
    }

    private void process(JobSession session, GenerateBusinessDTO generateBusinessDTO,
        GenerateJobDTO generateJobDTO) {
        logger.info("[FI-PA] AlgoXExecute GenerateAlgoXService process SESSION start!");
        //预处理生成模型数据
        DataSetX dataSetX = pretreatmentDetailData(session, generateBusinessDTO, generateJobDTO);

        AnalysisModelConfigDTO modelDTO = generateBusinessDTO.getModelConfigDTO();
        AnalysisModelTable table = modelDTO.getAnalysisModelTable();

        AnalysisModelRowMetaBuilder rowMetaBuilder = new AnalysisModelRowMetaBuilder(modelDTO.getAnalysisModel());
        AnalysisModelOutputBuilder outputBuilder = new AnalysisModelOutputBuilder(table);

        // Keeps rows whose collectstatus equals the DETAIL long code; this filtered set feeds both
        // the detail insert and, for CK tables, the summary.
        DataSetX detailDataSetX =
            dataSetX.filter(String.format("%s=%d", "collectstatus", PACollectStatusEnum.DETAIL.getLongCode()));

        RowMeta insertDetailMeta = rowMetaBuilder.buildInsertDetail();
        detailDataSetX.map(new BasicResultMapFunction(detailDataSetX.getRowMeta(), insertDetailMeta))
            .output(outputBuilder.buildInsertDetailOutput(insertDetailMeta));

        // CK tables get their summary computed from the detail rows and recalculated per account
        // plan type before insertion.
        if (table.isUseCk()) {
            RowMeta ckSummaryRowMeta = rowMetaBuilder.buildInsertSummary();
            detailDataSetX.map(new DetailToSummaryMapFunction(detailDataSetX.getRowMeta(), ckSummaryRowMeta,
                modelDTO.getAnalysisModelMeasure()))
                .map(new AccountPltypeCalcMeasureMapFunction(ckSummaryRowMeta, modelDTO))
                .output(outputBuilder.buildInsertSummaryOutput(ckSummaryRowMeta));
        } else {
            // Other tables update the summary from rows already marked COLLECT; the update row
            // meta adds the table's summary sharding fields.
            RowMeta albergSummaryRowMeta = rowMetaBuilder.buildUpdateSummary(table.buildSummaryShardingFields());
            DataSetX summaryDataSetX =
                dataSetX.filter(String.format("%s=%d", "collectstatus", PACollectStatusEnum.COLLECT.getLongCode()))
                    .map(new AccountPltypeCalcMeasureMapFunction(dataSetX.getRowMeta(), modelDTO))
                    .map(new BasicResultMapFunction(dataSetX.getRowMeta(), albergSummaryRowMeta));
            Output updateModelDbOutput = outputBuilder.buildUpdateSummaryOutput(albergSummaryRowMeta);
            summaryDataSetX.output(updateModelDbOutput);
        }
        logger.info("[FI-PA] AlgoXExecute GenerateAlgoXService process SESSION end!");
    }

    /**
     * 预处理明细数据
     *
     * @return 处理后的数据集
     */
    public DataSetX pretreatmentDetailData(JobSession session, GenerateBusinessDTO generateBusinessDTO,
        GenerateJobDTO generateJobDTO) {
        // Unlike the derivation flow there is no null guard or empty filter here; the generated
        // dataset is returned after a single mapping step.
        AnalysisModelConfigDTO modelDTO = generateBusinessDTO.getModelConfigDTO();
        AnalysisModelFieldBuilder fieldBuilder = new AnalysisModelFieldBuilder(modelDTO.getAnalysisModel());
        List<Field> fields = fieldBuilder.buildSelectSummaryFields();
        // The summary row meta comes from the model's select summary fields and gives the target
        // layout for GenerateResultMapFunction.
        RowMeta summaryRowMeta = new RowMeta(fields.toArray(new Field[0]));

        // The source rows come from the generate rule helper, which receives the session so the
        // dataset belongs to this job.
        DataSetX summaryX = PAGenerateRuleHelper.getGenerateDataX(session, generateBusinessDTO, generateJobDTO);
        summaryX = summaryX.map(new GenerateResultMapFunction(summaryRowMeta, generateBusinessDTO));

        return summaryX;
    }
}
