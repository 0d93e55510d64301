/*
 * Derives the physical names of an analysis model's tables from its table number. That number is
 * read from tablenumberck for the CK database type and from tablenumber otherwise. Summary and
 * detail entity and table names are built from it, creation is checked through entity metadata,
 * and each entity's sharding fields are narrowed to the model's org, period and account
 * dimensions. Two static helpers give a query filter for created tables and a by-id creation
 * check.
 */
package kd.fi.pa.model.anamodel;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.fi.pa.common.enums.ModelDatabaseType;
import kd.fi.pa.utils.ShardingUtil;

/**
 * @Description 分析模型表和字段类+辅助方法
 */
public class AnalysisModelTable extends BaseAnalysisModel {
    private static final long serialVersionUID = -7027626086421108978L;
    private static final Log logger = LogFactory.getLog(AnalysisModelTable.class);

    /**
     * 模型表编码, 按数据库类型取值
     */
    private String tableNumber;

    public AnalysisModelTable(DynamicObject analysisModelDy) {
        super(analysisModelDy);
        this.init();
    }

    public AnalysisModelTable(Long analysisModelId) {
        super(analysisModelId);
        this.init();
    }

    private void init() {
        if (ModelDatabaseType.CK == this.getDatabaseType()) {
            tableNumber = analysisModelDy.getString("tablenumberck");
        } else {
            tableNumber = analysisModelDy.getString("tablenumber");
        }
    }

    /**
     * An empty table number means not created. Otherwise both the summary and the detail entity
     * numbers must pass MetadataDao.checkNumber.
     */
    public boolean isTableCreated() {
        if (StringUtils.isEmpty(tableNumber)) {
            return false;
        }

        String summaryEntityNumber = buildSummaryEntityNum();
        String detailEntityNumber = buildDetailEntityNum();
        return MetadataDao.checkNumber(summaryEntityNumber) && MetadataDao.checkNumber(detailEntityNumber);
    }

    /**
     * For example, table number abc gives entity pa_abc, table t_pa_abc, detail entity pa_abc_d
     * and detail table t_pa_abc_d. Each of these builders throws TableNotCreatedException while
     * the table number is empty.
     */
    public String buildSummaryEntityNum() {
        return "pa_" + checkExistTableNumber();
    }

    public String buildSummaryTableNum() {
        return "t_" + buildSummaryEntityNum();
    }

    public String buildDetailEntityNum() {
        return this.buildSummaryEntityNum() + "_d";
    }

    public String buildDetailTableNum() {
        return "t_" + buildDetailEntityNum();
    }

    private String checkExistTableNumber() {
        if (StringUtils.isEmpty(tableNumber)) {
            throw new TableNotCreatedException();
        }
        return tableNumber;
    }


    /**
     * Returns an empty set before a table number exists. Otherwise it keeps only those
     * detail-entity sharding fields that name the org, period or account dimension; the summary
     * variant below does the same.
     */
    public Set<String> buildDetailShardingFields() {
        Set<String> detailModelShardingFields = new HashSet<>(16);
        if (StringUtils.isEmpty(tableNumber)) {
            return detailModelShardingFields;
        }

        detailModelShardingFields = ShardingUtil.getShardingFields(buildDetailEntityNum());
        Set<String> supportShardingFields = buildSupportShardingFields();
        detailModelShardingFields.removeIf(field -> !supportShardingFields.contains(field));

        return detailModelShardingFields;
    }

    public Set<String> buildSummaryShardingFields() {
        Set<String> summaryModelShardingFields = new HashSet<>(16);
        if (StringUtils.isEmpty(tableNumber)) {
            return summaryModelShardingFields;
        }

        summaryModelShardingFields = ShardingUtil.getShardingFields(buildSummaryEntityNum());
        Set<String> supportShardingFields = buildSupportShardingFields();
        summaryModelShardingFields.removeIf(field -> !supportShardingFields.contains(field));

        return summaryModelShardingFields;
    }

    /**
     * Builds a new AnalysisModelDimension on every call, so this also throws if the model lacks an
     * org or period dimension.
     */
    private Set<String> buildSupportShardingFields() {
        AnalysisModelDimension analysisModelDimension = new AnalysisModelDimension(analysisModelDy);
        Set<String> supportShardingFields = new HashSet<>(8);
        supportShardingFields.add(analysisModelDimension.getOrgDim().getNumber());
        supportShardingFields.add(analysisModelDimension.getPeriodDim().getNumber());
        Dimension accountDim = analysisModelDimension.getAccountDim();
        if (accountDim != null) {
            supportShardingFields.add(accountDim.getNumber());
        }

        return supportShardingFields;
    }

    /**
     * 分析模型已创建表的单据条件
     *
     * @return 已创建表的单据条件
     */
    public static QFilter tableCreatedQFilter() {
        // ck分析模型表已创建
        QFilter ckTableQFilter = new QFilter("databasetype", "=", ModelDatabaseType.CK.getCode())
                .and("tablenumberck", "!=", " ");
        // 默认分析模型表已创建
        QFilter defaultTableQFilter = new QFilter("tablenumber", "!=", " ");

        // A model counts as created when it is CK type with tablenumberck not equal to a single
        // space, or when tablenumber is not a single space.
        return ckTableQFilter.or(defaultTableQFilter);
    }

    /**
     * 分析模型表是否已创建
     *
     * @param modelId 分析模型id
     * @return 是否已创建表
     */
    public static boolean isTableCreated(Long modelId) {
        // Any failure while loading the model, including a null or zero id or a missing model, is
        // logged and reported as false.
        AnalysisModelTable modelTable = null;
        try {
            modelTable = new AnalysisModelTable(modelId);
        } catch (Exception e) {
            logger.error("load model error", e);
            return false;
        }
        return modelTable.isTableCreated();
    }

}
