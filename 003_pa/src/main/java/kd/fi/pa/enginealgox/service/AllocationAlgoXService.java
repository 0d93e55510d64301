/*
 * Assembles and commits an AlgoX job that spreads sender amounts over receivers and writes the
 * results into the analysis model tables. The job DTO is built first, with sender inputs, receiver
 * rows and send rates. A session named after the task is then opened, process declares the
 * dataflow on it, and the session is committed. The dataflow reads the sender rows and passes them
 * through AllocationEmptyFilterFunction over the allocation measures. It then expands each
 * remaining row into result rows and splits those by collect status. Detail rows are always
 * inserted. Summary data is either derived from the detail rows and inserted, for CK tables, or
 * taken from the collect-status rows and written as updates, for other tables.
 */
package kd.fi.pa.enginealgox.service;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.pa.common.enums.TailDifferenceTypeEnum;
import kd.fi.pa.engine.executor.allocation.TailDifferenceProcessor;
import kd.fi.pa.engine.executor.allocation.TailDifferenceProcessorFactory;
import kd.fi.pa.engine.model.AllocationRule;
import kd.fi.pa.engine.warpper.ReceiverRelateGroupWrapper;
import kd.fi.pa.enginealgox.func.BasicResultMapFunction;
import kd.fi.pa.enginealgox.func.SqlFieldMapFunction;
import kd.fi.pa.enginealgox.func.allocation.AllocationDetailFlatMapFunction;
import kd.fi.pa.enginealgox.func.allocation.AllocationEmptyFilterFunction;
import kd.fi.pa.enginealgox.func.summary.AccountPltypeCalcMeasureMapFunction;
import kd.fi.pa.enginealgox.func.summary.DetailToSummaryMapFunction;
import kd.fi.pa.enginealgox.model.AnalysisModelFieldBuilder;
import kd.fi.pa.enginealgox.model.AnalysisModelOutputBuilder;
import kd.fi.pa.enginealgox.model.AnalysisModelRowMetaBuilder;
import kd.fi.pa.enginealgox.model.business.AllocationBusinessDTO;
import kd.fi.pa.enginealgox.model.config.AllocationRuleConfigDTO;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;
import kd.fi.pa.enginealgox.model.job.AllocationJobDTO;
import kd.fi.pa.enums.PACollectStatusEnum;
import kd.fi.pa.model.anamodel.AnalysisModelTable;

/**
 *
 * 分摊分配的任务组装和执行类
 */
public class AllocationAlgoXService  {

    private static final Log logger = LogFactory.getLog(AllocationAlgoXService.class);


    public AllocationAlgoXService() {
    }

    /**
     * Wraps the config manager in a business DTO and delegates to the overload below.
     */
    public void execute(ConfigDTOManager configDTOManager, String taskUUID, String taskName) {
        logger.info("[FI-PA] AlgoXExecute AllocationAlgoXService execute begin!");
        AllocationBusinessDTO allocationBusinessDTO = new AllocationBusinessDTO(configDTOManager);
        execute(allocationBusinessDTO, taskUUID, taskName);
        logger.info("[FI-PA] AlgoXExecute AllocationAlgoXService execute end!");
    }

    public void execute(AllocationBusinessDTO allocationBusinessDTO, String taskUUID, String taskName) {

        // Constructing the job DTO runs the sender and receiver executors and the send-rate
        // calculation before any session is opened.
        AllocationJobDTO allocationJobDTO = new AllocationJobDTO(allocationBusinessDTO);
        logger.info("[FI-PA] AlgoXExecute AllocationAlgoXService create DTO end!");
        JobSession jobSession = AlgoX.createSession(taskName, taskUUID);
        this.process(jobSession, allocationBusinessDTO, allocationJobDTO);
        // The session is committed with a timeout of one day.
        jobSession.commit(1, TimeUnit.DAYS);
        logger.info("[FI-PA] AlgoXExecute AllocationAlgoXService create JOB end!");
    }

    private void process(JobSession jobSession, AllocationBusinessDTO allocationBusinessDTO, AllocationJobDTO allocationJobDTO) {
        logger.info("[FI-PA] AlgoXExecute AllocationAlgoXService process SESSION start!");
        // The result set holds both detail rows and collect rows; the collectstatus column tells
        // them apart.
        DataSetX resultDataSetX = pretreatmentDetailData(jobSession, allocationBusinessDTO, allocationJobDTO);
        AnalysisModelConfigDTO modelConfigDTO = allocationBusinessDTO.getModelConfigDTO();
        AnalysisModelTable analysisModelTable = modelConfigDTO.getAnalysisModelTable();
        AnalysisModelRowMetaBuilder rowMetaBuilder = new AnalysisModelRowMetaBuilder(modelConfigDTO.getAnalysisModel());
        AnalysisModelOutputBuilder outputBuilder = new AnalysisModelOutputBuilder(analysisModelTable);
        //明细直接入库
        DataSetX detailResultDataSetX = resultDataSetX.filter(String.format("%s=%d", "collectstatus", PACollectStatusEnum.DETAIL.getLongCode()));
        RowMeta insertDetailRowMeta = rowMetaBuilder.buildInsertDetail();
        // Detail rows are remapped from the flat map's row layout to the insert-detail layout
        // before they are written.
        detailResultDataSetX.map(new BasicResultMapFunction(detailResultDataSetX.getRowMeta(), insertDetailRowMeta))
                .output(outputBuilder.buildInsertDetailOutput(insertDetailRowMeta));
        //使用CK表情况下，summary数据直接插入
        if (analysisModelTable.isUseCk()){
            RowMeta insertSummaryRowMeta = rowMetaBuilder.buildInsertSummary();
            detailResultDataSetX.map(new DetailToSummaryMapFunction(detailResultDataSetX.getRowMeta(), insertSummaryRowMeta, modelConfigDTO.getAnalysisModelMeasure()))
                    .map(new AccountPltypeCalcMeasureMapFunction(insertSummaryRowMeta, modelConfigDTO))
                    .output(outputBuilder.buildInsertSummaryOutput(insertSummaryRowMeta));
        }else {
            //非CK表额外处理更新数据, 只更新summary型的，不更新自身
            RowMeta updateSummaryRowMeta = rowMetaBuilder.buildUpdateSummary(analysisModelTable.buildSummaryShardingFields());
            // Only COLLECT rows feed the update. The second map takes resultDataSetX's row meta as
            // its source layout, so the first map's output has to keep that layout.
            DataSetX updateModelDataSetX = resultDataSetX.filter(String.format("%s=%d", "collectstatus", PACollectStatusEnum.COLLECT.getLongCode()))
                    .map(new AccountPltypeCalcMeasureMapFunction(resultDataSetX.getRowMeta(), modelConfigDTO))
                    .map(new BasicResultMapFunction(resultDataSetX.getRowMeta(), updateSummaryRowMeta));
            Output updateModelDbOutput = outputBuilder.buildUpdateSummaryOutput(updateSummaryRowMeta);
            updateModelDataSetX.output(updateModelDbOutput);
        }
        logger.info("[FI-PA] AlgoXExecute AllocationAlgoXService process SESSION end!");
    }

    /**
     * 明细数据预处理，增加分录,分摊系数
     */
    private DataSetX pretreatmentDetailData(JobSession jobSession, AllocationBusinessDTO allocationBusinessDTO, AllocationJobDTO allocationJobDTO) {
        AllocationRuleConfigDTO allocationRuleConfigDTO = allocationBusinessDTO.getAllocationRuleConfigDTO();
        AllocationRule allocationRule = allocationRuleConfigDTO.getAllocationRule();
        AnalysisModelConfigDTO modelConfigDTO = allocationBusinessDTO.getModelConfigDTO();
        AnalysisModelFieldBuilder fieldBuilder = new AnalysisModelFieldBuilder(modelConfigDTO.getAnalysisModel());
        // The sender inputs become the session's source dataset.
        DataSetX summaryDataSetX = jobSession.fromInput(allocationJobDTO.getSenderInputs());
        if (modelConfigDTO.getAnalysisModelTable().isUseCk()) {
            // On CK tables the rows first pass through SqlFieldMapFunction, and the summary fields
            // are added after that.
            summaryDataSetX = summaryDataSetX.map(new SqlFieldMapFunction(summaryDataSetX.getRowMeta()));
        }
        summaryDataSetX = fieldBuilder.supplementSummaryFields(summaryDataSetX);
        List<Map<String, String>> receiverList = allocationJobDTO.getReceiverList();
        //若有系数，则这里先排序，便于后续求尾差
        TailDifferenceProcessor tailDifferenceProcessor = TailDifferenceProcessorFactory.createProcessor(TailDifferenceTypeEnum.getTailDifferenceTypeEnum(allocationRule.getTailDifferenceType()));
        if (tailDifferenceProcessor == null) {
            logger.error("[FI-PA] tailDifferenceProcessor is null");
        } else {
            tailDifferenceProcessor.sortReceiverList(receiverList);
        }

        // The wrapper is built from the rule's related group dimension numbers and the same,
        // already sorted, receiver list.
        ReceiverRelateGroupWrapper receiverRelateGroupWrapper = new ReceiverRelateGroupWrapper(allocationRule.getRelatedGroupDimNums(), receiverList);
        DataSetX summaryResultDataX = summaryDataSetX
                .filter(new AllocationEmptyFilterFunction(summaryDataSetX.getRowMeta(), allocationRuleConfigDTO.getAllocationMeasureNumberList()));
        // Each remaining sender row can expand into any number of rows. The function also receives
        // the business DTO, the job DTO with its send rates and receivers, the receiver wrapper
        // and the processor.
        return summaryResultDataX.flatMap(new AllocationDetailFlatMapFunction(summaryResultDataX.getRowMeta(),
                allocationBusinessDTO, allocationJobDTO, receiverRelateGroupWrapper, tailDifferenceProcessor));
    }
}
