/*
 * Runs one verification rule. It loads the rule, turns the condition stored on its first entry row
 * into a query filter on the analysis model's summary entity, checks whether any record matches,
 * saves a pa_verificationlog record and returns the control mode with an A or B result code. Only
 * entry row 0 is read at every step, so further rows are ignored. The two public methods are
 * executeVerificationRule and getEntityNumber, and the private steps run in the order query, then
 * log, then result map.
 */
package kd.fi.pa.formplugin.verification;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.fi.pa.model.anamodel.AnalysisModelTable;

/**
 * 分析方案—校验规则使用方,通过方案ID,执行校验规则,返回结果:A是；B否
 */
@Deprecated
public class VerificationHelper {

    private static final String CONDITION_YES = "A";
    private static final String CONDITION_NO = "B";


    /**
     * @param pkValue 校验方案id
     * @return 执行结果（控制方式与条件结果），无可执行条件时为null
     */
    public static Map<String, String> executeVerificationRule(Long pkValue) {
        // A zero id means no rule and yields null before anything is loaded.
        if (0 == pkValue) {
            return null;
        }
        // 获取数据
        DynamicObject ruleDynamicObject =
                BusinessDataServiceHelper.loadSingle(pkValue, "pa_verificationrule");
        DynamicObjectCollection entryEntity =
                ruleDynamicObject.getDynamicObjectCollection("entryentity");
        // When there are no rows, or row 0 has no stored condition, nothing is queried and no log
        // is written.
        if (entryEntity.size() < 1
                || StringUtils.isEmpty(entryEntity.get(0).getString("filterstring_tag"))) {
            return null;
        }

        // 执行规则并保存日志
        boolean verResult = executeRuleAndSaveVerLog(ruleDynamicObject);

        // 方案返回值处理
        return resultMapHandler(ruleDynamicObject, verResult);
    }

    /**
     * 方案返回值处理
     *
     * @param ruleDynamicObject 方案对象
     * @param verResult         方案执行结果
     */
    private static HashMap<String, String> resultMapHandler(DynamicObject ruleDynamicObject, boolean verResult) {

        String conditionResult = ruleDynamicObject.getDynamicObjectCollection(
                "entryentity").get(0)
                .getString("conditionresult");
        // The opposite outcome defaults to A and becomes B only for a stored A, so a stored B, an
        // empty value or any other value maps to A when nothing matches.
        String conditionResultFalse = CONDITION_YES;
        if (CONDITION_YES.equals(conditionResult)) {
            conditionResultFalse = CONDITION_NO;
        }
        String controlMode = ruleDynamicObject.getString("controlmode");
        HashMap<String, String> resultMap = new HashMap<>(16);
        resultMap.put("controlmode", controlMode);
        // Example: stored B with a match gives B, stored B with no match gives A, and stored A
        // with no match gives B.
        resultMap.put("conditionresult", verResult ? conditionResult : conditionResultFalse);
        return resultMap;
    }


    /**
     * 执行规则并保存日志
     *
     * @param ruleDynamicObject 方案对象
     */
    private static boolean executeRuleAndSaveVerLog(DynamicObject ruleDynamicObject) {
        // The analysis model reference must be present. Its id selects both the summary entity
        // that is queried and the metadata used to build the filter.
        Long pkValue = (Long) ((DynamicObject) ruleDynamicObject.get("analysis_model")).getPkValue();
        DynamicObject entityObject =
                ruleDynamicObject.getDynamicObjectCollection("entryentity").get(0);
        // 获取查询条件
        QFilter qfilter = getQFilter(pkValue, entityObject.getString("filterstring_tag"));
        // Only existence is tested, so the query answers whether at least one summary row matches.
        boolean exists = QueryServiceHelper.exists(getEntityNumber(pkValue), qfilter.toArray());

        // 校验日志
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("pa_verificationlog");
        dynamicObject.set("analysis_system", ruleDynamicObject.get("analysis_system"));
        dynamicObject.set("analysis_model", ruleDynamicObject.get("analysis_model"));
        dynamicObject.set("number", ruleDynamicObject.get("number"));
        dynamicObject.set("name", ruleDynamicObject.get("name"));
        dynamicObject.set("creator", RequestContext.get().getCurrUserId());
        dynamicObject.set("createdate", new Date());
        // baseperiod is always logged as 0 here.
        dynamicObject.set("baseperiod", 0);
        dynamicObject.set("conditionsetting", entityObject.get("conditionsetting"));
        String settingResult = entityObject.getString("conditionresult");
        // The logged result follows the same rule as resultMapHandler. For a stored A or B,
        // returnresult is copied only when the logged result is B, for example a stored A with no
        // match logs B together with returnresult.
        if (CONDITION_YES.equals(settingResult)) {
            if (exists) {
                dynamicObject.set("verificationresult", settingResult);
            } else {
                dynamicObject.set("verificationresult", CONDITION_NO);
                dynamicObject.set("returnresult", entityObject.get("returnresult"));
            }
        } else {
            if (exists) {
                dynamicObject.set("verificationresult", settingResult);
                dynamicObject.set("returnresult", entityObject.get("returnresult"));
            } else {
                dynamicObject.set("verificationresult", CONDITION_YES);
            }
        }

        // Every call that reaches this point saves exactly one log record before returning.
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});

        // The raw existence flag is returned, not the logged code, and resultMapHandler derives
        // the code again from it.
        return exists;
    }


    /**
     * 获取查询条件
     *
     * @param filterString CRCondition对象的JSON（即条件）
     */
    private static QFilter getQFilter(Long pkValue, String filterString) {
        // filterstring_tag holds a serialized CRCondition. Its FilterCondition is built against
        // the summary entity's metadata, with a UserService set on the builder before buildFilter
        // runs.
        CRCondition condition = SerializationUtils.fromJsonString(filterString, CRCondition.class);
        FilterCondition filterCondition = condition.getFilterCondition();
        FilterBuilder fb = new FilterBuilder(MetadataServiceHelper.getDataEntityType(getEntityNumber(pkValue))
                , filterCondition);
        UserService userService = new UserService();
        fb.setUserService(userService);
        fb.buildFilter(false);
        return fb.getQFilter();
    }

    /**
     * Loads the analysis model from cache and lets AnalysisModelTable derive the summary entity
     * number. Each rule run calls this twice, once for the filter metadata and once for the
     * existence query.
     */
    public static String getEntityNumber(Long modePkValue) {
        DynamicObject analysisModel =
                BusinessDataServiceHelper.loadSingleFromCache(
                        modePkValue, "pa_analysismodel");
        AnalysisModelTable table = new AnalysisModelTable(analysisModel);
        return table.buildSummaryEntityNum();
    }
}
