/*
 * Runs four business rules against a small analysis model and checks the amounts they write. load
 * builds the model and its data once for the class: pa_t401 and pa_t401_d share one field list,
 * each seeded detail row points at its summary row through summaryid, and two dates are set
 * relative to the day the test runs. Each test calls runRule, which starts one rule, waits for the
 * engine task to end and returns its execution log. detail then reads the rows that log wrote, by
 * datastatus, and summary reads pa_t401 by dept. The four rules use separate sets of depts (G0 to
 * G3, 2/12/20, 30 to 32, 40/41/X4), so no test reads rows that another test writes.
 */
package kd.fi.pa.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.engine.model.TaskInst;
import kd.fi.pa.engine.service.EngineServiceFactory;
import kd.fi.pa.engine.task.IDataWorkTaskManager;
import kd.fi.pa.engine.task.status.IDataSimpleWorkTaskStatisticStatus;
import kd.fi.pa.helper.PAExecutorHelper;

/**
 * Job 11, allocation step by share factor: a business rule whose one step is an allocation
 * (pa_sharerulenew) with receivers and rates from a share factor runs through
 * PAExecutorHelper.processRuleExecute and TaskExecuteEngineService as the execute form starts it;
 * the sender's amount leaves as a -1 row and arrives at the receivers as 1 rows in pa_t401_d in
 * proportion to their factor values (a zero factor takes no part), the summaries in pa_t401
 * follow and both run logs end successful. A receiver condition "in" lets only the listed depts receive, and an
 * average step with no receiver limit gives each listed dept an equal share. A derivation step whose condition is
 * "before today, 3 days" moves only the rows dated within the last three days.
 */
class AllocationRunTest {

    /**
     * Must match the id of the single bos_org row in the loaded data; runRule passes it as the
     * only org to run for.
     */
    private static final long ORG = 101L;
    /**
     * Serves both as the bd_period id and as every rule's startperiod and endperiod. runRule
     * passes it as the start period, and summary filters pa_t401 on it.
     */
    private static final long PERIOD = 202401L;

    /**
     * Runs once, before any test, so all four tests share this data and the rows that earlier rule
     * runs have changed.
     */
    @BeforeAll
    static void load() {
        Host.start(1L, ORG);
        // One field list formatted into both tables, so summary and detail rows have the same
        // dimension and measure columns. pa_t401_d adds the columns that link a row to its summary
        // and to the run that wrote it, and detail filters on execlogid.
        String modelTable = "\"org\": \"basedata:bos_org\", \"period\": \"basedata:bd_period\", \"account\": \"basedata:bd_accountview\","
                + " \"dept\": \"text\", \"amount\": \"decimal\", \"collectstatus\": \"long\", \"datastatus\": \"long\", \"del\": \"long\","
                + " \"offstatus\": \"long\", \"operationstatus\": \"long\", \"situationtype\": \"long\", \"createtime\": \"datetime\","
                + " \"bizdate\": \"date\"";
        // The derivation step's condition: a single row on bizdate with the operator code "65" and
        // the value "3". The class doc and the last test read it as the last three days.
        FilterCondition lastThreeDays = new FilterCondition();
        // The row list is wrapped in an ArrayList so the condition holds a mutable list rather
        // than the immutable one List.of returns.
        lastThreeDays.setFilterRow(new ArrayList<>(List.of(new SimpleFilterRow("bizdate", "65", "3"))));
        // The placeholders are filled in order: modelTable twice, then the condition, then four
        // dates. The condition is serialised to JSON and then passed through JSON.toJSONString
        // again. That second pass turns it into a quoted, escaped string, so it drops into
        // filterconditionjson_tag as a string value. LocalDate prints as yyyy-MM-dd, so rows 9007
        // and 9107 are dated yesterday and rows 9008 and 9108 five days ago. Rule ids 43 to 46
        // each hold exactly one step, which points at sharing rule 33, 34 or 35, or at derivation
        // rule 36.
        Host.load("""
            {"metadata": {
              "pa_t401": {"type": "bill", "fields": {%s}},
              "pa_t401_d": {"type": "bill", "fields": {%s, "summaryid": "long", "sourceformid": "text", "sourcebillid": "long",
                            "execlogid": "long", "subexeclogid": "long", "execparentbillid": "long", "createstamp": "long"}}},
             "data": {
              "bos_org": [{"id": 101, "number": "O1", "name": "组织一"}],
              "bd_periodtype": [{"id": 1, "number": "M", "name": "月"}],
              "bd_period": [{"id": 202401, "number": "202401", "periodtype": 1, "periodyear": 2024, "periodnumber": 1,
                             "begindate": "2024-01-01", "enddate": "2024-01-31"}],
              "bd_accountview": [{"id": 601, "number": "6601", "name": "费用", "pltype": "1"}],
              "bos_entityobject": [{"id": 1, "number": "bos_org", "pkfieldtype": 1}, {"id": 2, "number": "bd_period", "pkfieldtype": 1},
                                   {"id": 3, "number": "bd_accountview", "pkfieldtype": 1}],
              "pa_anasystemsetting": [{"id": 5, "number": "S1", "name": "体系"}],
              "pa_dimension": [{"id": 11, "number": "org", "name": "组织", "dimensiontype": "1", "dimensionsource": 1},
                               {"id": 12, "number": "period", "name": "期间", "dimensiontype": "4", "dimensionsource": 2},
                               {"id": 13, "number": "account", "name": "科目", "dimensiontype": "1", "dimensionsource": 3},
                               {"id": 14, "number": "dept", "name": "部门", "dimensiontype": "3"},
                               {"id": 15, "number": "bizdate", "name": "业务日期", "dimensiontype": "5"}],
              "pa_measure": [{"id": 21, "number": "amount", "name": "金额", "measuretype": "1", "precision": 2}],
              "pa_analysismodel": [{"id": 7, "number": "M1", "name": "模型", "analysis_system": 5, "tablenumber": "t401",
                 "dimension_entry": [{"dimension": 11, "necessity_dim": "0"}, {"dimension": 12, "necessity_dim": "1"},
                                     {"dimension": 13, "necessity_dim": "2", "field_number_tag": "number"}, {"dimension": 14}, {"dimension": 15}],
                 "measure_entry": [{"measure": 21}]}],
              "pa_sharerulenew": [
                {"id": 33, "number": "SR3", "name": "因子分摊", "analysismodel": 7, "analysissystem": 5, "status": "C", "enable": "1",
                 "mulbasedatafield": [21], "sendratetype": "A", "sendrate": 100, "receiverule": "A", "sharefactor": 51, "taildifferencetype": "A",
                 "multiorgshare": "0", "negativesharefactortype": "1", "zerosharefactortype": "1",
                 "sendentryentity": [{"senddimension": 14, "combofield": "A", "senddimtype": "3", "dimensionvalue": "G0"}],
                 "receiveentryentity": [{"receivedimension": 14, "receivedimtype": "3", "comboreceive": "E"}]},
                {"id": 34, "number": "SR4", "name": "限定分摊", "analysismodel": 7, "analysissystem": 5, "status": "C", "enable": "1",
                 "mulbasedatafield": [21], "sendratetype": "A", "sendrate": 100, "receiverule": "A", "sharefactor": 52, "taildifferencetype": "A",
                 "multiorgshare": "0", "negativesharefactortype": "1", "zerosharefactortype": "1",
                 "sendentryentity": [{"senddimension": 14, "combofield": "A", "senddimtype": "3", "dimensionvalue": "20"}],
                 "receiveentryentity": [{"receivedimension": 14, "receivedimtype": "3", "comboreceive": "A",
                                         "receivedimvalue": "12", "receivedimensiontext_tag": "12"}]},
                {"id": 35, "number": "SR5", "name": "平均分摊", "analysismodel": 7, "analysissystem": 5, "status": "C", "enable": "1",
                 "mulbasedatafield": [21], "sendratetype": "A", "sendrate": 100, "receiverule": "D", "taildifferencetype": "A",
                 "multiorgshare": "0", "negativesharefactortype": "1", "zerosharefactortype": "1",
                 "sendentryentity": [{"senddimension": 14, "combofield": "A", "senddimtype": "3", "dimensionvalue": "30"}],
                 "receiveentryentity": [{"receivedimension": 14, "receivedimtype": "3", "comboreceive": "A",
                                         "receivedimvalue": "31,32", "receivedimensiontext_tag": "31\\n32"}]}],
              "pa_sharefactor": [{"id": 51, "number": "SF1", "name": "人数", "analysis_model": 7, "status": "C", "enable": "1", "factortype": "1",
                 "share_factor_entry": [{"value_pks_tag": "G1", "value": 1}, {"value_pks_tag": "G2", "value": 2}, {"value_pks_tag": "G3", "value": 0}]},
                                 {"id": 52, "number": "SF2", "name": "面积", "analysis_model": 7, "status": "C", "enable": "1", "factortype": "1",
                 "share_factor_entry": [{"value_pks_tag": "2", "value": 1}, {"value_pks_tag": "12", "value": 3}]}],
              "pa_derivationrule": [{"id": 36, "number": "DR6", "name": "近日推导", "analysismodel": 7, "analysissystem": 5, "status": "C",
                 "enable": "1", "derivationmode": "C",
                 "sendentryentity": [{"senddimension": 14, "combofield": "A", "dimensionvalue": "40,41", "dimensiontext_tag": "40\\n41"}],
                 "custom_entryentity": [{"seq": 1, "filterconditionjson_tag": %s, "targetdim": 14, "defaulttextvalue": "X4"}]}],
              "pa_businessrule": [{"id": 43, "number": "BR3", "name": "因子规则", "analysismodel": 7, "analysissystem": 5,
                 "status": "C", "enable": "1", "startperiod": 202401, "endperiod": 202401,
                 "stepentry": [{"cardhandletype": "B", "cardstepname": "因子分摊", "cardsharemodel": 33}]},
                {"id": 44, "number": "BR4", "name": "限定规则", "analysismodel": 7, "analysissystem": 5,
                 "status": "C", "enable": "1", "startperiod": 202401, "endperiod": 202401,
                 "stepentry": [{"cardhandletype": "B", "cardstepname": "限定分摊", "cardsharemodel": 34}]},
                {"id": 45, "number": "BR5", "name": "平均规则", "analysismodel": 7, "analysissystem": 5,
                 "status": "C", "enable": "1", "startperiod": 202401, "endperiod": 202401,
                 "stepentry": [{"cardhandletype": "B", "cardstepname": "平均分摊", "cardsharemodel": 35}]},
                {"id": 46, "number": "BR6", "name": "推导规则", "analysismodel": 7, "analysissystem": 5,
                 "status": "C", "enable": "1", "startperiod": 202401, "endperiod": 202401,
                 "stepentry": [{"cardhandletype": "A", "cardstepname": "近日推导", "cardderivationmodel": 36}]}],
              "pa_t401": [{"id": 9004, "org": 101, "period": 202401, "account": 601, "dept": "G0", "amount": 10.00,
                           "collectstatus": 1, "datastatus": 0, "del": 0, "offstatus": 0, "operationstatus": 0, "situationtype": 0},
                          {"id": 9005, "org": 101, "period": 202401, "account": 601, "dept": "20", "amount": 20.00,
                           "collectstatus": 1, "datastatus": 0, "del": 0, "offstatus": 0, "operationstatus": 0, "situationtype": 0},
                          {"id": 9006, "org": 101, "period": 202401, "account": 601, "dept": "30", "amount": 30.00,
                           "collectstatus": 1, "datastatus": 0, "del": 0, "offstatus": 0, "operationstatus": 0, "situationtype": 0},
                          {"id": 9007, "org": 101, "period": 202401, "account": 601, "dept": "40", "amount": 40.00, "bizdate": "%s",
                           "collectstatus": 1, "datastatus": 0, "del": 0, "offstatus": 0, "operationstatus": 0, "situationtype": 0},
                          {"id": 9008, "org": 101, "period": 202401, "account": 601, "dept": "41", "amount": 41.00, "bizdate": "%s",
                           "collectstatus": 1, "datastatus": 0, "del": 0, "offstatus": 0, "operationstatus": 0, "situationtype": 0}],
              "pa_t401_d": [{"id": 9104, "org": 101, "period": 202401, "account": 601, "dept": "G0", "amount": 10.00, "summaryid": 9004,
                             "collectstatus": 0, "datastatus": 0, "del": 0, "offstatus": 0, "operationstatus": 1, "situationtype": 0},
                            {"id": 9105, "org": 101, "period": 202401, "account": 601, "dept": "20", "amount": 20.00, "summaryid": 9005,
                             "collectstatus": 0, "datastatus": 0, "del": 0, "offstatus": 0, "operationstatus": 1, "situationtype": 0},
                            {"id": 9106, "org": 101, "period": 202401, "account": 601, "dept": "30", "amount": 30.00, "summaryid": 9006,
                             "collectstatus": 0, "datastatus": 0, "del": 0, "offstatus": 0, "operationstatus": 1, "situationtype": 0},
                            {"id": 9107, "org": 101, "period": 202401, "account": 601, "dept": "40", "amount": 40.00, "bizdate": "%s",
                             "summaryid": 9007, "collectstatus": 0, "datastatus": 0, "del": 0, "offstatus": 0, "operationstatus": 1, "situationtype": 0},
                            {"id": 9108, "org": 101, "period": 202401, "account": 601, "dept": "41", "amount": 41.00, "bizdate": "%s",
                             "summaryid": 9008, "collectstatus": 0, "datastatus": 0, "del": 0, "offstatus": 0, "operationstatus": 1, "situationtype": 0}]}}
            """.formatted(modelTable, modelTable, JSON.toJSONString(SerializationUtils.toJsonString(lastThreeDays)),
                LocalDate.now().minusDays(1), LocalDate.now().minusDays(5), LocalDate.now().minusDays(1), LocalDate.now().minusDays(5)));
    }

    /** Runs one business rule for org 101 and period 202401 as the execute form does; returns its execution log. */
    private static ExecutionLogDTO runRule(long businessRuleId) throws InterruptedException {
        // These keys make up the request the execute form would send. The ids 5 and 7 are the
        // pa_anasystemsetting and pa_analysismodel rows loaded above.
        Map<String, Object> param = new HashMap<>(8);
        param.put("systemId", 5L);
        param.put("modelId", 7L);
        // Wrapped in a HashSet, so the value is a mutable java.util.HashSet rather than the
        // immutable set that Set.of returns.
        param.put("orgIds", new HashSet<>(Set.of(ORG)));
        param.put("startPeriodId", PERIOD);
        // Set to 0 while businessRuleId names the rule; no business plan row is loaded.
        param.put("businessPlanId", 0L);
        param.put("businessRuleId", businessRuleId);
        List<ExecutionLogDTO> logs = PAExecutorHelper.processRuleExecute(param);
        // work returns a key for the engine task. The rule runs from there, not inside this call,
        // which is why the loop below polls for the task's status.
        String taskKey = EngineServiceFactory.getTaskExecuteEngineService().work(logs, new TaskInst(false, DB.genGlobalLongId()));
        IDataSimpleWorkTaskStatisticStatus status = null;
        // Polls every 100 ms, at most 300 times (about 30 seconds), until a status exists and
        // reports the task ended. If time runs out, either status is still null and assertNotNull
        // fails, or the task has not ended and the assertTrue below fails with the status message.
        for (int i = 0; i < 300 && (status == null || !status.isTaskEnd()); i++) {
            Thread.sleep(100);
            status = IDataWorkTaskManager.getInstance().getTaskStatisticStatus(taskKey);
        }
        assertNotNull(status);
        assertTrue(status.isTaskEnd() && !status.isWithError(), "rule run did not end well: " + status.getStatusMessage());
        // Only the first log is checked and returned. Every test runs a single rule with no plan,
        // and the helpers below filter on this log's id.
        ExecutionLogDTO log = logs.get(0);
        // Both log tables must show "2": pa_executionlog is keyed by the log id, and
        // pa_ruleexeclog refers to it through execution_logpk.
        assertEquals("2", QueryServiceHelper.queryOne("pa_executionlog", "execution_status", new QFilter("id", "=", log.getId()).toArray())
                .getString("execution_status"));
        assertEquals("2", QueryServiceHelper.queryOne("pa_ruleexeclog", "execution_status", new QFilter("execution_logpk", "=", log.getId()).toArray())
                .getString("execution_status"));
        return log;
    }

    /** Amounts per dept of the rows of one entity matching the filters, at the measure's precision. */
    private static Map<String, BigDecimal> amounts(String entity, QFilter... filters) {
        // Rows for the same dept are summed, so a dept written twice by one run shows up as one
        // total.
        Map<String, BigDecimal> amounts = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "dept,amount", filters)) {
            // BigDecimal.equals compares scale as well as value, and the tests compare maps, so
            // each amount is brought to scale 2 to make 10 and 10.00 match. setScale with no
            // rounding mode throws ArithmeticException when nonzero digits would be lost, so an
            // amount such as 3.333 fails the test rather than rounding.
            amounts.merge(row.getString("dept"), row.getBigDecimal("amount").setScale(2), BigDecimal::add);
        }
        return amounts;
    }

    /**
     * Seeded rows carry no execlogid, so only rows written by the given run match. The tests use
     * dataStatus -1 and 1 for sharing runs and -2 and 2 for the derivation run.
     */
    private static Map<String, BigDecimal> detail(ExecutionLogDTO log, long dataStatus) {
        return amounts("pa_t401_d", new QFilter("execlogid", "=", log.getId()), new QFilter("datastatus", "=", dataStatus));
    }

    /**
     * A dept with no pa_t401 row gives no key. So an expected map that leaves out a listed dept
     * (G3 in the first test, 2 in the second) also asserts that no summary row exists for it.
     */
    private static Map<String, BigDecimal> summary(String... depts) {
        return amounts("pa_t401", new QFilter("period", "=", PERIOD), new QFilter("dept", "in", depts));
    }

    @Test
    void factorRatesShareByTheFactorValuesAndLeaveZeroFactorsOut() throws InterruptedException {
        // Worked: G0 sends 10.00 against factors G1=1, G2=2, G3=0, a total of 3. G1 gets 10 × 1/3
        // = 3.33 and G2 gets 10 × 2/3 = 6.67, which add up to exactly 10.00, so no tail difference
        // is left over.
        ExecutionLogDTO log = runRule(43L);
        // factors 1 and 2 give 33.33333333% and 66.66666667%; G3's factor 0 takes no part
        assertEquals(Map.of("G0", new BigDecimal("-10.00")), detail(log, -1L));
        assertEquals(Map.of("G1", new BigDecimal("3.33"), "G2", new BigDecimal("6.67")), detail(log, 1L));
        // The summary for G0 drops from 10.00 to 0.00 because the -10.00 detail row is set against
        // it. G3 is queried but expected absent.
        assertEquals(Map.of("G0", new BigDecimal("0.00"), "G1", new BigDecimal("3.33"), "G2", new BigDecimal("6.67")),
                summary("G0", "G1", "G2", "G3"));
    }

    @Test
    void anInConditionLetsOnlyTheListedDeptReceive() throws InterruptedException {
        // Factor SF2 gives dept 2 the value 1 and dept 12 the value 3. A 1:3 split of 20.00 would
        // have given 5.00 and 15.00, so 20.00 landing on 12 shows that dept 2 was left out.
        ExecutionLogDTO log = runRule(44L);
        // the condition allows dept 12 only, so dept 2's factor row takes no part and 12 receives all
        assertEquals(Map.of("20", new BigDecimal("-20.00")), detail(log, -1L));
        assertEquals(Map.of("12", new BigDecimal("20.00")), detail(log, 1L));
        // Dept 2 is queried but expected absent, so the run must create no summary row for it.
        assertEquals(Map.of("20", new BigDecimal("0.00"), "12", new BigDecimal("20.00")), summary("20", "2", "12"));
    }

    @Test
    void anAverageStepWithNoLimitTypeSharesEquallyAmongTheListedDepts() throws InterruptedException {
        // Rule 35 names no share factor. Its 30.00 is divided by the two listed depts 31 and 32,
        // which gives 15.00 each with nothing left over.
        ExecutionLogDTO log = runRule(45L);
        assertEquals(Map.of("30", new BigDecimal("-30.00")), detail(log, -1L));
        assertEquals(Map.of("31", new BigDecimal("15.00"), "32", new BigDecimal("15.00")), detail(log, 1L));
    }

    @Test
    void aBeforeTodayConditionTakesItsDayCount() throws InterruptedException {
        // Measured as PAFormulaFunctions.dayDiff counts days, yesterday is -1 and five days ago is
        // -5. Only -1 lies in the range -3 to -1 that isTodayBefore(value, 3) accepts.
        ExecutionLogDTO log = runRule(46L);
        // dept 40 is dated yesterday, dept 41 five days ago: only 40 lies within the last three days
        assertEquals(Map.of("40", new BigDecimal("-40.00")), detail(log, -2L));
        // X4 is the defaulttextvalue of rule 36's condition entry, and the derived row is written
        // there. Dept 41 appears in neither map, so its rows were not moved.
        assertEquals(Map.of("X4", new BigDecimal("40.00")), detail(log, 2L));
    }
}
