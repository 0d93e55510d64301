/*
 * Builds and commits a distributed AlgoX job that derives analysis-model rows from sender data and
 * writes them to the model tables. execute wraps the configuration in a business DTO and a job
 * DTO, opens a session, lets process wire datasets and outputs onto it, and only then commits the
 * session. pretreatmentDetailData reads the sender inputs, adds the summary fields, drops rows
 * through the empty filter, and expands each remaining row with a derivation processor chosen from
 * the rule's mode. process splits the derived rows by collect status: detail rows are always
 * inserted, and summary rows are either built from the detail rows and inserted (CK tables) or
 * taken from collect rows and written through an update output.
 */
package kd.fi.pa.enginealgox.service;

import java.util.concurrent.TimeUnit;

import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.pa.common.enums.DerivationTypeEnum;
import kd.fi.pa.engine.exception.PABusinessErrorCodeBox;
import kd.fi.pa.engine.exception.PABusinessException;
import kd.fi.pa.engine.executor.derivation.BaseDataDerivationProcessor;
import kd.fi.pa.engine.executor.derivation.CustomConditionDerivationProcessor;
import kd.fi.pa.engine.executor.derivation.DerivationProcessor;
import kd.fi.pa.engine.executor.derivation.MappingRelationDerivationProcessor;
import kd.fi.pa.enginealgox.func.BasicResultMapFunction;
import kd.fi.pa.enginealgox.func.SqlFieldMapFunction;
import kd.fi.pa.enginealgox.func.derivation.DerivationDetailFlatMapFunction;
import kd.fi.pa.enginealgox.func.derivation.DerivationEmptyFilterFunction;
import kd.fi.pa.enginealgox.func.summary.AccountPltypeCalcMeasureMapFunction;
import kd.fi.pa.enginealgox.func.summary.DetailToSummaryMapFunction;
import kd.fi.pa.enginealgox.model.AnalysisModelFieldBuilder;
import kd.fi.pa.enginealgox.model.AnalysisModelOutputBuilder;
import kd.fi.pa.enginealgox.model.AnalysisModelRowMetaBuilder;
import kd.fi.pa.enginealgox.model.business.DerivationBusinessDTO;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;
import kd.fi.pa.enginealgox.model.config.DerivationRuleConfigDTO;
import kd.fi.pa.enginealgox.model.job.DerivationJobDTO;
import kd.fi.pa.enums.PACollectStatusEnum;
import kd.fi.pa.model.anamodel.AnalysisModelTable;

public class DerivationAlgoXService {

    private static final Log logger = LogFactory.getLog(DerivationAlgoXService.class);

    /**
     * Entry point for callers that hold only the configuration manager; it builds the business DTO
     * and hands off to the overload below.
     */
    public void execute(ConfigDTOManager configDTOManager, String jobId, String jobName) {
        logger.info("[FI-PA] AlgoXExecute DerivationAlgoXService execute begin!");
        execute(new DerivationBusinessDTO(configDTOManager), jobId, jobName);
        logger.info("[FI-PA] AlgoXExecute DerivationAlgoXService execute end!");
    }

    public void execute(DerivationBusinessDTO derivationBusinessDTO, String jobId, String jobName) {
        // The job DTO is built from the business DTO and supplies the sender ORM inputs that
        // pretreatmentDetailData reads.
        DerivationJobDTO derivationJobDTO = new DerivationJobDTO(derivationBusinessDTO);
        logger.info("[FI-PA] AlgoXExecute DerivationAlgoXService create DTO end!");

        JobSession session = AlgoX.createSession(jobName, jobId);
        process(session, derivationBusinessDTO, derivationJobDTO);
        // Commit comes after process so every output registered on the session is part of the job;
        // the job is allowed up to one day.
        session.commit(1, TimeUnit.DAYS);
        logger.info("[FI-PA] AlgoXExecute DerivationAlgoXService create JOB end!");
    }

    private void process(JobSession session, DerivationBusinessDTO derivationBusinessDTO,
        DerivationJobDTO derivationJobDTO) {
        logger.info("[FI-PA] AlgoXExecute DerivationAlgoXService process SESSION start!");

        DataSetX dataX = pretreatmentDetailData(session, derivationBusinessDTO, derivationJobDTO);

        // Guard on the pretreated dataset; a null result stops the job with a SYSTEM error before
        // any output is declared.
        if (dataX == null) {
            logger.error("[FI-PA] AlgoXExecute DerivationAlgoXService create algoX error!");
            throw new PABusinessException(PABusinessErrorCodeBox.SYSTEM, "create algoX error");
        }
        AnalysisModelConfigDTO modelDTO = derivationBusinessDTO.getModelConfigDTO();
        AnalysisModelTable table = modelDTO.getAnalysisModelTable();

        AnalysisModelRowMetaBuilder rowMetaBuilder = new AnalysisModelRowMetaBuilder(modelDTO.getAnalysisModel());
        AnalysisModelOutputBuilder outputBuilder = new AnalysisModelOutputBuilder(table);

        // The filter expression is built as "collectstatus=<DETAIL long code>", so only rows
        // marked as detail go on to the detail insert.
        DataSetX detailDataSetX =
            dataX.filter(String.format("%s=%d", "collectstatus", PACollectStatusEnum.DETAIL.getLongCode()));

        RowMeta insertDetailMeta = rowMetaBuilder.buildInsertDetail();
        // Detail rows are reshaped from their current row meta to the insert-detail meta, and that
        // same meta builds the matching insert output.
        detailDataSetX.map(new BasicResultMapFunction(detailDataSetX.getRowMeta(), insertDetailMeta))
            .output(outputBuilder.buildInsertDetailOutput(insertDetailMeta));

        // For CK tables the summary is computed from the detail rows themselves, then the account
        // plan type measure calculation runs on the summary layout before insertion.
        if (table.isUseCk()) {
            RowMeta ckSummaryRowMeta = rowMetaBuilder.buildInsertSummary();
            detailDataSetX.map(new DetailToSummaryMapFunction(detailDataSetX.getRowMeta(), ckSummaryRowMeta,
                modelDTO.getAnalysisModelMeasure()))
                .map(new AccountPltypeCalcMeasureMapFunction(ckSummaryRowMeta, modelDTO))
                .output(outputBuilder.buildInsertSummaryOutput(ckSummaryRowMeta));
        } else {
            // For other tables the summary is not rebuilt from detail rows; rows already marked
            // COLLECT are recalculated and written through an update output whose meta includes
            // the table's summary sharding fields.
            RowMeta albergSummaryRowMeta = rowMetaBuilder.buildUpdateSummary(table.buildSummaryShardingFields());
            DataSetX summaryDataSetX =
                dataX.filter(String.format("%s=%d", "collectstatus", PACollectStatusEnum.COLLECT.getLongCode()))
                    .map(new AccountPltypeCalcMeasureMapFunction(dataX.getRowMeta(), modelDTO))
                    .map(new BasicResultMapFunction(dataX.getRowMeta(), albergSummaryRowMeta));
            Output updateModelDbOutput = outputBuilder.buildUpdateSummaryOutput(albergSummaryRowMeta);
            summaryDataSetX.output(updateModelDbOutput);
        }
        logger.info("[FI-PA] AlgoXExecute DerivationAlgoXService process SESSION end!");
    }

    /**
     * Returns the sender data after field supplementing, empty-row filtering and derivation;
     * throws KDBizException when the rule's derivation mode maps to none of the three supported
     * types.
     */
    private DataSetX pretreatmentDetailData(JobSession session, DerivationBusinessDTO derivationBusinessDTO,
        DerivationJobDTO derivationJobDTO) {
        DerivationRuleConfigDTO derivationRuleDTO = derivationBusinessDTO.getDerivationRuleConfigDTO();
        AnalysisModelConfigDTO modelDTO = derivationBusinessDTO.getModelConfigDTO();
        AnalysisModelFieldBuilder fieldBuilder = new AnalysisModelFieldBuilder(modelDTO.getAnalysisModel());

        DataSetX summaryX = session.fromInput(derivationJobDTO.getSenderOrmInputs());
        // CK tables first pass the sender rows through SqlFieldMapFunction, using the row meta of
        // the dataset read from the session.
        if (modelDTO.getAnalysisModelTable().isUseCk()) {
            summaryX = summaryX.map(new SqlFieldMapFunction(summaryX.getRowMeta()));
        }
        summaryX = fieldBuilder.supplementSummaryFields(summaryX);
        // The row meta is read after supplementSummaryFields so the filter sees the added columns;
        // the ordinary measure number list tells it which measure columns to check.
        summaryX = summaryX.filter(
            new DerivationEmptyFilterFunction(summaryX.getRowMeta(), modelDTO.getAnalysisModelMeasure().getOrdMeasureNumberList()));

        String derivationMode = derivationRuleDTO.getDerivationMode();
        DerivationProcessor derivationProcessor = null;
        // The mode string picks the processor: mapping table uses the base data processor, mapping
        // relationship the relation processor, and custom the condition processor.
        DerivationTypeEnum derivationTypeEnum = DerivationTypeEnum.getDerivationTypeEnum(derivationMode);
        switch (derivationTypeEnum) {
            case DERIVATION_MAPPING_TABLE:
                derivationProcessor = new BaseDataDerivationProcessor(derivationBusinessDTO);
                break;
            case DERIVATION_MAPPING_RELATIONSHIP:
                derivationProcessor = new MappingRelationDerivationProcessor(derivationBusinessDTO);
                break;
            case DERIVATION_CUSTOM:
                derivationProcessor = new CustomConditionDerivationProcessor(derivationBusinessDTO);
                break;
            default:
                // The unsupported mode text is put in the message so the failing rule can be
                // identified.
                throw new KDBizException("[FI-PA] DerivationTypeEnum type" + derivationMode + " is not support");
        }

        // flatMap lets the derivation function turn one sender row into several output rows, or
        // none, using the processor chosen above.
        return summaryX.flatMap(
            new DerivationDetailFlatMapFunction(summaryX.getRowMeta(), derivationBusinessDTO, derivationProcessor));
    }
}
