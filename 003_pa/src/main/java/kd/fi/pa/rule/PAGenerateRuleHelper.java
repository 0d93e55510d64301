/*
 * Supports generate rules for analysis models. It builds query filters from a model's dimensions
 * and a serialized filter condition, and runs a rule's script through KingScriptEngine to produce
 * an AlgoX dataset. It caches trial-run output and builds the list view that shows generated data.
 * It also hashes a rule's settings, rethrows nested business exceptions, joins property display
 * names along a field path, and screens script text against blocked class and package names. Every
 * method is static, and the class holds no state besides the constant arrays and the logger.
 */
package kd.fi.pa.rule;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.CacheHint;
import kd.bos.algo.output.DataSetCacheOutput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.DefaultFilterValueSetter;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.pa.algox.script.GenerateRuleBaseScript;
import kd.fi.pa.engine.exception.PABusinessErrorCodeBox;
import kd.fi.pa.engine.exception.PABusinessException;
import kd.fi.pa.engine.model.GenerateRule;
import kd.fi.pa.engine.service.RuleServiceFactory;
import kd.fi.pa.enginealgox.model.business.GenerateBusinessDTO;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.ConfigDTOEnum;
import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;
import kd.fi.pa.enginealgox.model.config.GenerateLogConfigDTO;
import kd.fi.pa.enginealgox.model.config.GenerateRuleConfigDTO;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;
import kd.fi.pa.enginealgox.model.job.GenerateJobDTO;
import kd.fi.pa.enginealgox.service.GenerateAlgoXService;
import kd.fi.pa.filter.XFilterType;
import kd.fi.pa.helper.ModelCommonServiceHelper;
import kd.fi.pa.model.anamodel.AnalysisModelDimension;
import kd.sdk.kingscript.engine.KingScriptEngine;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 生成规则Helper
 */
public class PAGenerateRuleHelper {

    /**
     * 脚本中不允许调用的类名
     */
    public static final String[] UNSAFE_CLASS_NAME = new String[] {"BusinessDataServiceHelper", "DBServiceHelper",
        "DispatchServiceHelper", "QueryServiceHelper"};
    /**
     * Package paths that make isScriptSecurity return false when they occur anywhere in the script
     * text, found by plain substring search.
     */
    public static final String[] UNSAFE_PACKAGE =
        new String[] {"@cosmic/bos-core/kd/bos/servicehelper/operation", "@cosmic/bos-core/kd/bos/orm",
            "@cosmic/bos-core/kd/bos/db"};
    /**
     * Characters that may stand directly before a blocked class name; isInvokeMethod treats prefix
     * + name + "." as a use, e.g. "(QueryServiceHelper." or " QueryServiceHelper.".
     */
    public static final String[] METHOD_PREFIX =
        new String[] {"(", "{", "}", ";", " ", "\t", "\r\n", "\n", "=", ",", "+", "-", "*", "/", "%", "!", "&", "|",
            "^", "~", "?", ":", "<", ">", "[", "\r"};

    private static final Log logger = LogFactory.getLog(PAGenerateRuleHelper.class);

    /**
     * Row cap that getGenerateDataX applies with top() to trial-run output, on top of the limit
     * handed to the script.
     */
    private static final int MAX_TRY_GENERATE = 1000;

    /**
     * Returns, in order, the period equality filter, the model filter when there is one, and the
     * org in-list filter, with field names taken from the model's period and org dimensions.
     * orgIds must not be null because toArray is called on it.
     */
    public static List<QFilter> getSenderFilter(DynamicObject analysisModel, String modelFilter,
        List<Long> orgIds, Long periodId) {
        AnalysisModelDimension analysisModelDimension = new AnalysisModelDimension(analysisModel);
        String orgNum = analysisModelDimension.getOrgDim().getNumber();
        String periodNum = analysisModelDimension.getPeriodDim().getNumber();
        List<QFilter> filterList = new ArrayList<>(10);
        filterList.add(new QFilter(periodNum, "=", periodId));

        //和数据模型过滤条件组合，数据模型过滤条件为空，则为null
        QFilter modelQFilter = getModelQFilter(analysisModel, modelFilter);
        if (null != modelQFilter) {
            filterList.add(modelQFilter);
        }
        filterList.add(new QFilter(orgNum, "in", orgIds.toArray()));
        return filterList;
    }

    /**
     * Returns null when modelFilter is empty; otherwise it parses the JSON condition, rewrites its
     * rows in place and builds a QFilter against the entity type of the model's table.
     */
    public static QFilter getModelQFilter(DynamicObject analysisModel, String modelFilter) {
        String modelNumber = ModelCommonServiceHelper.getTableNumber(analysisModel);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(modelNumber);
        if (StringUtils.isNotEmpty(modelFilter)) {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(modelFilter, FilterCondition.class);
            List<SimpleFilterRow> filterRow = filterCondition.getFilterRow();
            List<FilterField> filterFieldList = null;
            //适配钻取查询，去除钻取查询的关联键，保留后面的字段
            for (SimpleFilterRow simpleFilterRow : filterRow) {
                String fieldName = simpleFilterRow.getFieldName();
                // A drill-down field such as "org.name" is cut back to "org", and only such dotted
                // fields can get the compare-type rewrite below.
                int charIndex = fieldName.indexOf(".");
                if (charIndex > -1) {
                    fieldName = fieldName.substring(0, charIndex);
                    //对没有隐藏基础资料的值类型判断处理
                    if ("9".equals(simpleFilterRow.getCompareType())) {
                        //重新设置比较类型
                        simpleFilterRow.setCompareType("83");
                        //重新设置过滤值为0
                        FilterValue filterValue = new FilterValue();
                        filterValue.setValue("0");
                        simpleFilterRow.setValue(Collections.singletonList(filterValue));
                    }
                }
                simpleFilterRow.setFieldName(fieldName);

                // The field list is built only in SQL filter mode; in any other mode it stays null
                // when passed to FilterBuilder.
                if (XFilterType.SQL == XFilterType.get()) {
                    if (null == filterFieldList) {
                        filterFieldList = new ArrayList<>(filterRow.size());
                    }
                    FilterField filterField = FilterField.create(entityType, fieldName);
                    // 绑定字段全名使用 f 前缀
                    filterField.setFullFieldName("f" + fieldName);
                    filterFieldList.add(filterField);
                }
            }
            FilterBuilder filterBuilder = new FilterBuilder(entityType, filterCondition,
                    new DefaultFilterValueSetter() {
                        @Override
                        public List<Object> getFieldValue(SimpleFilterRow simpleFilterRow) {
                            // Uses the hidden base-data ids as the values when the row carries
                            // any, and falls back to the default setter's values when there are
                            // none.
                            List<FilterValue> baseDataIds = simpleFilterRow.getBaseDataIds();//如果有隐藏基础资料，则baseDataIds中不为空，可以取对应的BO
                            if (baseDataIds.isEmpty()) {
                                return new DefaultFilterValueSetter().getFieldValue(simpleFilterRow);
                            }
                            return simpleFilterRow.getBaseDataIds().stream().map(FilterValue::getValue).collect(Collectors.toList());
                        }
                    },
                    true,
                    filterFieldList);
            filterBuilder.buildFilter();
            return filterBuilder.getQFilter();
        }
        return null;
    }

    /**
     * Evaluates the rule's script, takes the object stored under "plugin" in the returned map as a
     * GenerateRuleBaseScript, feeds it the job session, inputs, orgs, period and dates, and
     * returns what its generate() produces. The engine is closed by try-with-resources when the
     * method exits.
     */
    public static DataSetX getGenerateDataX(JobSession jobSession, GenerateBusinessDTO generateBusinessDTO,
        GenerateJobDTO generateJobDTO) {
        GenerateRuleConfigDTO ruleConfigDTO = generateBusinessDTO.getGenerateRuleConfigDTO();
        GenerateRule generateRule = ruleConfigDTO.getGenerateRule();
        LogConfigDTO logConfigDTO = generateBusinessDTO.getLogConfigDTO();
        //使用KingScriptEngine直接运行脚本
        try (KingScriptEngine scriptEngine = KingScriptEngine.create()) {
            Map<String, Object> eval = (Map<String, Object>)scriptEngine.eval(generateRule.getScriptContext());
            GenerateRuleBaseScript service = (GenerateRuleBaseScript) eval.get("plugin");
            service.setJobSession(jobSession);
            service.setSenderInput(generateJobDTO.getSenderInputs());
            service.setDataSourceInputMap(generateJobDTO.getDataSourceInputMap());
            service.setOrgIds(logConfigDTO.getOrgIds().toArray(new Long[0]));
            service.setStartPeriod(logConfigDTO.getPeriod());
            service.setStartDate(logConfigDTO.getStartDate());
            service.setEndDate(logConfigDTO.getEndDate());

            //试算时限制生成的数据条数
            boolean isTryRun = logConfigDTO instanceof GenerateLogConfigDTO;
            int limitNum = isTryRun ? ((GenerateLogConfigDTO)logConfigDTO).getLimitNum() : -1;
            service.setLimitNum(limitNum);
            service.setScript(generateRule.getScriptContext());
            DataSetX genSetX = service.generate();
            // Trial output is also cut to at most 1000 rows, whatever limitNum the script
            // received.
            return isTryRun ? genSetX.top(MAX_TRY_GENERATE) : genSetX;
        }
    }

    /**
     * 构建生成数据的界面
     */
    public static ListShowParameter buildGenerateDataForm(String billFormId,
        String targetKey, List<QFilter> qFilters) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        parameter.setLookUp(false);
        parameter.setMultiSelect(false);
        parameter.setShowTitle(false);
        parameter.setHasRight(false);
        parameter.setFormId("faf_generatedataview");
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(targetKey);

        if (null != qFilters) {
            List<QFilter> qFilterList = parameter.getListFilterParameter().getQFilters();
            qFilterList.addAll(qFilters);
        }
        return parameter;
    }

    /**
     * 构建试算的数据缓存
     */
    public static DataSetCacheOutput buildTryDataSetX(JobSession jobSession, Long ruleId, Long modelId,
        GenerateLogConfigDTO logConfigDTO) {
        AnalysisModelConfigDTO modelConfigDTO = new AnalysisModelConfigDTO(modelId);
        ConfigDTOManager configDTOManager =
            new ConfigDTOManager().putConfig(ConfigDTOEnum.MODEL, modelConfigDTO).putConfig(ConfigDTOEnum.LOG,
                logConfigDTO);
        GenerateRule generateRule = RuleServiceFactory.getGenerateRule().createModel(ruleId);
        GenerateRuleConfigDTO generateRuleConfigDTO = new GenerateRuleConfigDTO(generateRule);
        configDTOManager.putConfig(ConfigDTOEnum.GENERATE, generateRuleConfigDTO);

        GenerateBusinessDTO businessDTO = new GenerateBusinessDTO(configDTOManager);

        GenerateJobDTO generateJobDTO = new GenerateJobDTO(businessDTO);

        logger.info("[FI-PA] AlgoXExecute GenerateAlgoXService create DTO end!");

        GenerateAlgoXService algoXService = new GenerateAlgoXService();
        DataSetX dataSetX = algoXService.pretreatmentDetailData(jobSession, businessDTO, generateJobDTO);

        CacheHint cacheHint = CacheHint.getDefault();
        // 3600000 ms keeps the cached trial data for one hour.
        cacheHint.setTimeout(3600000L, TimeUnit.MILLISECONDS);
        DataSetCacheOutput dataSetCacheOutput = new DataSetCacheOutput(dataSetX.getRowMeta(), cacheHint);
        dataSetX.output(dataSetCacheOutput);
        return dataSetCacheOutput;
    }

    /**
     * 计算生成规则的HASH
     */
    public static String calculateRuleHash(DynamicObject dataEntity) {
        StringBuilder context = new StringBuilder(filterConditionToString(dataEntity.getString("modelfilter_tag")));

        DynamicObjectCollection entryList = dataEntity.getDynamicObjectCollection("entryentity");
        for (DynamicObject dyn : entryList) {
            DynamicObject dataSource = dyn.getDynamicObject("datasource");
            if (null != dataSource) {
                context.append("-").append(dataSource.getPkValue()).append("-")
                    .append(dyn.getString("datafield_tag")).append("-")
                    .append(filterConditionToString(dyn.getString("conditionjson_tag")));
            }
        }

        context.append("-").append(dataEntity.getString("script_context_tag"))
            .append(dataEntity.getBoolean("crossorg"));
        String contextStr = context.toString();

        // The result is the 64-character SHA-256 hex digest of the UTF-8 bytes.
        return DigestUtils.sha256Hex(contextStr.getBytes(StandardCharsets.UTF_8)).toLowerCase();
    }

    /**
     * Empty JSON gives "". Otherwise each row becomes leftBracket + field + compareType + values
     * joined by "|" + rightBracket, and rows are joined by ";". For example, a row "(", "org",
     * "C", values 1 and 2, ")" gives "(orgC1|2)".
     */
    private static String filterConditionToString(String json) {
        if (StringUtils.isEmpty(json)) {
            return "";
        }
        FilterCondition filterCondition = SerializationUtils.fromJsonString(json, FilterCondition.class);
        return filterCondition.getFilterRow().stream().map(t -> {
            return t.getLeftBracket()
                + t.getFieldName()
                + t.getCompareType()
                + t.getValue().stream().map(w -> w.getValue().toString()).collect(Collectors.joining("|"))
                + t.getRightBracket();
        }).collect(Collectors.joining(";"));
    }

    /**
     * 向上查找最多三层原因异常，若为业务异常则重新抛出
     */
    public static void tryPABusinessException(Exception e) {
        Throwable causeEx = e;
        for (int i = 0; i < 3; i++) {
            if (causeEx instanceof PABusinessException) {
                PABusinessException causeBusEx = (PABusinessException)causeEx;
                throw new PABusinessException(PABusinessErrorCodeBox.BUSINESS, causeBusEx.getArgs());
            }
            if (null != causeEx.getCause()) {
                causeEx = causeEx.getCause();
            }
        }
    }

    /**
     * 按字段路径取各级属性的显示名称，以_拼接
     */
    public static String getEntityPropName(MainEntityType entityType, String field) {
        if (StringUtils.isEmpty(field)) {
            return "";
        }
        String[] fieldArr = StringUtils.split(field, ".");
        StringBuilder sb = new StringBuilder();
        IDataEntityType dataEntityType = entityType;
        for (String fd : fieldArr) {
            IDataEntityProperty property = dataEntityType.getProperties().get(fd);
            if (null == property) {
                return sb.toString();
            }
            LocaleString displayName = property.getDisplayName();
            String fieldPropName = null != displayName ? displayName.toString() : "";
            fieldPropName =
                StringUtils.isEmpty(fieldPropName) && "id".equals(fd) ? "id" : fieldPropName;
            if (sb.length() == 0) {
                sb = new StringBuilder(fieldPropName);
            } else {
                sb.append("_").append(fieldPropName);
            }
            if (property instanceof EntryProp) {
                dataEntityType = ((EntryProp)property).getItemType();
            }
        }
        return sb.toString();
    }

    /**
     * Returns false if a blocked class name appears after one of the METHOD_PREFIX characters and
     * before a ".", or if any blocked package path appears anywhere; it returns true otherwise.
     */
    public static boolean isScriptSecurity(String script) {
        for (String className : UNSAFE_CLASS_NAME) {
            if (isInvokeMethod(script, className)) {
                return false;
            }
        }
        for (String pkg : UNSAFE_PACKAGE) {
            if (StringUtils.contains(script, pkg)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isInvokeMethod(String script, String className) {
        for (String p : METHOD_PREFIX) {
            // Prefixing "\n" lets a name at the very start of the script match. For example,
            // "QueryServiceHelper.query(" becomes "\nQueryServiceHelper.query(", which contains
            // "\nQueryServiceHelper.".
            if (StringUtils.contains("\n" + script, p + className + ".")) {
                return true;
            }
        }
        return false;
    }
}
