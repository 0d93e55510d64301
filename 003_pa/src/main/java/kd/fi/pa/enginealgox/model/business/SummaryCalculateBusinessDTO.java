/*
 * Prepares what a summary calculation needs from the model configuration. It loads the model and
 * log configs from a ConfigDTOManager, then reads the analysis model's table and dimension helpers
 * once. From them it caches entity and table numbers, the dimension number lists, the org and
 * period dimension numbers and whether the model carries a dimension hash. getUpdateDimHashSql
 * builds on the same model config to produce an UPDATE statement for either the detail or the
 * summary table.
 */
package kd.fi.pa.enginealgox.model.business;

import java.util.List;

import kd.fi.pa.enginealgox.model.AnalysisModelRowMetaBuilder;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.ConfigDTOEnum;
import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;
import kd.fi.pa.enginealgox.utils.SqlUtil;
import kd.fi.pa.model.anamodel.AnalysisModelDimension;
import kd.fi.pa.model.anamodel.AnalysisModelTable;
import kd.fi.pa.utils.AnalysisModelHashUtil;

public class SummaryCalculateBusinessDTO extends AbstractBusinessDTO {

    private AnalysisModelConfigDTO modelConfigDTO = null;
    private LogConfigDTO logConfigDTO = null;

    // other
    private boolean modelContainsDimHash = false;
    private String detailEntityNum;
    private String summaryEntityNum;
    private String summaryEntityTable;
    private List<String> dimensionNumberList;
    private List<String> hashDimensionNumberList;
    private String orgDimNum;
    private String periodDimNum;

    public SummaryCalculateBusinessDTO(final ConfigDTOManager configDTOManager) {
        super(configDTOManager);
        // A null manager skips initialisation, leaving every cached value null or false and making
        // getUpdateDimHashSql fail on the null model config.
        if (configDTOManager != null) {
            initBusiness();
        }
    }

    @Override
    public final void initBusiness() {
        ConfigDTOManager configDTOManager = this.getConfigDTOManager();
        this.modelConfigDTO = configDTOManager.getConfig(ConfigDTOEnum.MODEL);
        this.logConfigDTO = configDTOManager.getConfig(ConfigDTOEnum.LOG);

        // Must come after the MODEL lookup because initOthers reads modelConfigDTO; if the manager
        // returns null for MODEL, initOthers throws a NullPointerException.
        initOthers();
    }

    private void initOthers() {
        this.modelContainsDimHash = AnalysisModelHashUtil.isModelContainsDimHash(modelConfigDTO.getAnalysisModel());
        AnalysisModelTable analysisModelTable = modelConfigDTO.getAnalysisModelTable();
        AnalysisModelDimension analysisModelDimension = modelConfigDTO.getAnalysisModelDimension();
        this.detailEntityNum = analysisModelTable.buildDetailEntityNum();
        this.summaryEntityNum = analysisModelTable.buildSummaryEntityNum();
        // Same table number that getUpdateDimHashSql targets when isDetail is false.
        this.summaryEntityTable = analysisModelTable.buildSummaryTableNum();
        this.dimensionNumberList = analysisModelDimension.getDimensionNumberList();
        this.hashDimensionNumberList = analysisModelDimension.getHashDimensionNumberList();
        this.orgDimNum = analysisModelDimension.getOrgDim().getNumber();
        this.periodDimNum = analysisModelDimension.getPeriodDim().getNumber();
    }

    /**
     * Builds a fresh AnalysisModelRowMetaBuilder from the model on each call and hands its
     * dimension-hash update metadata plus the chosen table number to SqlUtil.getUpdateSQL;
     * isDetail true targets buildDetailTableNum, false the summary table.
     */
    public String getUpdateDimHashSql(boolean isDetail) {
        AnalysisModelTable analysisModelTable = modelConfigDTO.getAnalysisModelTable();
        AnalysisModelRowMetaBuilder rowMetaBuilder = new AnalysisModelRowMetaBuilder(modelConfigDTO.getAnalysisModel());
        return SqlUtil.getUpdateSQL(rowMetaBuilder.buildUpdateDimHash(), isDetail ? analysisModelTable.buildDetailTableNum() : analysisModelTable.buildSummaryTableNum());
    }

    public AnalysisModelConfigDTO getModelConfigDTO() {
        return modelConfigDTO;
    }

    public LogConfigDTO getLogConfigDTO() {
        return logConfigDTO;
    }

    public String getDetailEntityNum() {
        return detailEntityNum;
    }

    public String getSummaryEntityNum() {
        return summaryEntityNum;
    }

    public String getSummaryEntityTable() {
        return summaryEntityTable;
    }

    public List<String> getDimensionNumberList() {
        return dimensionNumberList;
    }

    public List<String> getHashDimensionNumberList() {
        return hashDimensionNumberList;
    }

    public String getOrgDimNum() {
        return orgDimNum;
    }

    public String getPeriodDimNum() {
        return periodDimNum;
    }

    public boolean isModelContainsDimHash() {
        return modelContainsDimHash;
    }
}
