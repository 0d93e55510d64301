/*
 * Builds, once per test class, a model whose data has already been through an adjustment, an
 * allocation, a derivation and a generation, so that subclass tests can check the results.
 * loadAndRun loads the master data and the three model rows with their details, posts the
 * adjustment bill, runs BR1 and keeps its log in runLog. It then loads GR1, DR1, BR2 and BR3 and
 * runs BR3 before BR2. run drives one business rule to its end by polling the task status, and row
 * and card write the JSON records that fill the text block's placeholders.
 */
package kd.fi.pa.formplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.host.Host;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.engine.model.TaskInst;
import kd.fi.pa.engine.service.EngineServiceFactory;
import kd.fi.pa.engine.task.IDataWorkTaskManager;
import kd.fi.pa.engine.task.status.IDataSimpleWorkTaskStatisticStatus;
import kd.fi.pa.helper.PAExecutorHelper;

/**
 * Set-up shared by the tests of jobs 15 and 16 (its run() also runs the rules of WriteOffFormTest, jobs 13 and 14):
 * model 7 (table t151: org, period, account, dept, amount) holds D0 10, D1 5
 * and D9 3; the audited adjustment bill TZ-1 moving D9's 3 to D1 is posted by PAAdjustScheduleTask, then business rule
 * BR1 (allocation step SR1: 50% of D0 to D1..D4, 25% each) runs as the execute form starts it. Afterwards D0 = 5,
 * D1 = 5 + 3 + 1.25 = 9.25, D2..D4 = 1.25, D9 = 0. Then BR3's derivation step moves D2's 1.25 to X2, and BR2's
 * generate step adds GD1 = 9.25 / 5 = 1.85 and the like.
 */
abstract class AllocatedModel {

    /**
     * These match the only org (101) and period (202401) in the loaded data, and the rules' start
     * and end period, so any run with them selects the loaded rows.
     */
    static final long ORG = 101L;
    static final long PERIOD = 202401L;
    /**
     * Set once in loadAndRun from BR1's run; the later runs of BR3 and BR2 do not replace it.
     */
    static ExecutionLogDTO runLog;

    /**
     * The map function copies each row, prefixes its dept with "G" and divides its amount by 5,
     * e.g. D1's 9.25 gives GD1 with 1.85. BigDecimal.divide without a scale throws
     * ArithmeticException when the quotient has no exact decimal form; every amount here divides
     * exactly (10, 5, 1.25 and 0 by 5).
     */
    private static final String SCRIPT = """
            import { GenerateRuleBaseScript, ScriptMapFunction } from "@scope/pa/kd/fi/pa/algox/script";
            var func = new ScriptMapFunction({ map: function (row, ctx) {
                var r = ctx.getResultRowMetaBuilder().create(row.copy());
                r.updateValue("dept", "G" + r.getValue("dept"));
                r.updateValue("amount", r.getValue("amount").divide(new java.math.BigDecimal("5")));
                return r.getRowX();
            } });
            var plugin = new GenerateRuleBaseScript({ generate: function () {
                var proxy = this.getMapFunctionProxy();
                proxy.getContext().setResultRowMetaBuilder(this.getResultRowMetaBuilder());
                return this.getModelDataSetX().map(proxy);
            } });
            """;

    /** The fields of a model table (org, period, account, dept, amount and the row states), shared with the other tests' tables. */
    static final String TABLE = "\"org\": \"basedata:bos_org\", \"period\": \"basedata:bd_period\", \"account\": \"basedata:bd_accountview\","
            + " \"dept\": \"text\", \"amount\": \"decimal\", \"collectstatus\": \"long\", \"datastatus\": \"long\", \"del\": \"long\","
            + " \"offstatus\": \"long\", \"operationstatus\": \"long\", \"situationtype\": \"long\", \"createtime\": \"datetime\"";
    /** TABLE without the account. */
    static final String TABLE_NO_ACCOUNT = TABLE.replace(" \"account\": \"basedata:bd_accountview\",", "");
    /** TABLE with a project after the dept. */
    static final String TABLE_PROJECT = TABLE.replace("\"dept\": \"text\",", "\"dept\": \"text\", \"project\": \"text\",");

    @BeforeAll
    static void loadAndRun() throws Exception {
        Host.start(1L, ORG);
        // The placeholders take, in order, TABLE twice (the summary table and the detail table,
        // which adds the link and log fields), the summary rows 9001 to 9003, their detail rows
        // 9101 to 9103 linked by summaryid, then the bill's before and after cards. SR1 sends 50%
        // of D0 (10 × 0.5 = 5) and splits it 25% to each of D1..D4, which gives 1.25 each.
        Host.load("""
            {"metadata": {"pa_t151": {"type": "bill", "fields": {%s}},
                          "pa_t151_d": {"type": "bill", "fields": {%s, "summaryid": "long", "sourceformid": "text", "sourcebillid": "long", "execlogid": "long", "subexeclogid": "long",
                                        "execparentbillid": "long", "createstamp": "long"}}},
             "data": {
              "bos_org": [{"id": 101, "number": "O1", "name": "组织一"}],
              "bd_periodtype": [{"id": 1, "number": "M", "name": "月"}],
              "bd_period": [{"id": 202401, "number": "202401", "name": "202401", "periodtype": 1, "periodyear": 2024, "periodnumber": 1,
                             "begindate": "2024-01-01", "enddate": "2024-01-31"}],
              "bd_accountview": [{"id": 601, "number": "6601", "name": "费用", "fullname": "费用", "pltype": "1"}],
              "bos_entityobject": [{"id": "bos_org", "number": "bos_org", "pkfieldtype": 1}, {"id": "bd_period", "number": "bd_period", "pkfieldtype": 1},
                                   {"id": "bd_accountview", "number": "bd_accountview", "pkfieldtype": 1}],
              "pa_anasystemsetting": [{"id": 5, "number": "S1", "name": "体系", "enable": "1"}],
              "pa_dimension": [{"id": 11, "number": "org", "name": "组织", "dimensiontype": "1", "dimensionsource": "bos_org"},
                               {"id": 12, "number": "period", "name": "期间", "dimensiontype": "4", "dimensionsource": "bd_period"},
                               {"id": 13, "number": "account", "name": "科目", "dimensiontype": "1", "dimensionsource": "bd_accountview"},
                               {"id": 14, "number": "dept", "name": "部门", "dimensiontype": "3"}],
              "pa_measure": [{"id": 21, "number": "amount", "name": "金额", "measuretype": "1", "precision": 2}],
              "pa_analysismodel": [{"id": 7, "number": "M1", "name": "模型", "analysis_system": 5, "tablenumber": "t151", "status": "C", "enable": "1",
                 "version": "1", "periodtype": 1, "measure_entry": [{"measure": 21}],
                 "dimension_entry": [{"dimension": 11, "necessity_dim": "0", "field_number_tag": "name", "field_name": "名称"},
                                     {"dimension": 12, "necessity_dim": "1", "field_number_tag": "name", "field_name": "名称"},
                                     {"dimension": 13, "necessity_dim": "2", "field_number_tag": "number", "field_name": "编码"}, {"dimension": 14}]}],
              "pa_accperiodlock": [{"id": 301, "analysissystem": 5, "analysismodel": 7, "choseorg": 101, "period": 202401, "isopen": "1"}],
              "pa_sharerulenew": [{"id": 31, "number": "SR1", "name": "费用分摊", "analysismodel": 7, "analysissystem": 5, "status": "C", "enable": "1",
                 "mulbasedatafield": [21], "sendratetype": "A", "sendrate": 50, "receiverule": "C", "taildifferencetype": "A",
                 "multiorgshare": "0", "negativesharefactortype": "1", "zerosharefactortype": "1",
                 "sendentryentity": [{"senddimension": 14, "combofield": "A", "senddimtype": "3", "dimensionvalue": "D0"}],
                 "receiveentryentity": [{"receivedimension": 14, "receivedimtype": "3", "comboreceive": "E"}],
                 "savesubflexdata": [{"subvalue_tag": "{\\"dept_0\\": \\"D1\\", \\"sharerate_1\\": 25}"},
                                     {"subvalue_tag": "{\\"dept_0\\": \\"D2\\", \\"sharerate_1\\": 25}"},
                                     {"subvalue_tag": "{\\"dept_0\\": \\"D3\\", \\"sharerate_1\\": 25}"},
                                     {"subvalue_tag": "{\\"dept_0\\": \\"D4\\", \\"sharerate_1\\": 25}"}]}],
              "pa_businessrule": [{"id": 41, "number": "BR1", "name": "分摊规则", "analysismodel": 7, "analysissystem": 5,
                 "status": "C", "enable": "1", "startperiod": 202401, "endperiod": 202401,
                 "stepentry": [{"cardhandletype": "B", "cardstepname": "分摊", "cardsharemodel": 31}]}],
              "pa_t151": [%s, %s, %s],
              "pa_t151_d": [%s, %s, %s],
              "pa_dataadjust": [{"id": 1, "billno": "TZ-1", "billstatus": "E", "adjuststatus": "1", "analysissystem": 5, "analysismodel": 7,
                 "createorg": 101, "periodbasetype": "bd_period", "period": 202401, "createtime": "2024-01-05 10:00:00",
                 "auditdate": "2024-01-06 10:00:00", "adjustdesc": "部门调整", "summaryentry": [{"id": 81, "adjtitle": "卡片", "adjtype": "0"}]}],
              "pa_dataadjust_before": [%s],
              "pa_dataadjust_after": [%s]}}
            """.formatted(TABLE, TABLE, row(9001, "D0", 10, null), row(9002, "D1", 5, null), row(9003, "D9", 3, null),
                row(9101, "D0", 10, 9001), row(9102, "D1", 5, 9002), row(9103, "D9", 3, 9003),
                card("_b", 711, 9003, "D9"), card("_p", 712, 0, "D1")));
        // TZ-1 is posted before any rule runs, so BR1 and the later rules already read D9's 3 on
        // D1.
        Host.runTask("kd.fi.pa.formplugin.schedule.PAAdjustScheduleTask", Collections.emptyMap());

        // Only BR1's log is kept; the logs of the BR3 and BR2 runs below are discarded.
        runLog = run(ORG, PERIOD, 41L);
        // BR3's derivation step DR1 (custom condition dept = D2) moves D2 to X2; then BR2's generate step GR1 adds, per
        // summary row, a row of dept "G<dept>" with a fifth of its amount
        Map<String, Object> generate = new HashMap<>(Map.of("id", 61, "number", "GR1", "name", "定制生成", "analysismodel", 7,
                "analysissystem", 5, "status", "C", "enable", "1", "runstatus", "B"));
        generate.put("script_context_tag", SCRIPT);
        FilterCondition isD2 = new FilterCondition();
        isD2.setFilterRow(new ArrayList<>(List.of(new SimpleFilterRow("dept", "83", "D2"))));
        Map<String, Object> derive = new HashMap<>(Map.of("id", 71, "number", "DR1", "name", "部门推导", "analysismodel", 7,
                "analysissystem", 5, "status", "C", "enable", "1", "derivationmode", "C"));
        derive.put("sendentryentity", List.of(Map.of("senddimension", 14, "combofield", "A", "dimensionvalue", "D2", "dimensiontext_tag", "D2")));
        // The condition is stored as serialized JSON; when a row matches it, target dimension 14
        // (dept) takes the default text X2.
        derive.put("custom_entryentity", List.of(Map.of("seq", 1, "filterconditionjson_tag", SerializationUtils.toJsonString(isD2),
                "targetdim", 14, "defaulttextvalue", "X2")));
        // This second load adds only data, after BR1 has run, so BR1's run sees neither these
        // rules nor BR2 and BR3.
        Host.load(JSON.toJSONString(Map.of("data", Map.of("pa_generaterule", List.of(generate), "pa_derivationrule", List.of(derive),
                "pa_businessrule", List.of(rule(42, "BR2", "生成规则", Map.of("cardhandletype", "C", "cardstepname", "生成", "cardgeneratemodel", 61)),
                        rule(43, "BR3", "推导规则", Map.of("cardhandletype", "A", "cardstepname", "推导", "cardderivationmodel", 71)))))));
        // BR3 runs before BR2, so the generate step reads the rows as the derivation left them.
        run(ORG, PERIOD, 43L);
        run(ORG, PERIOD, 42L);
    }

    /** An audited business rule of model 7 for 202401 with one step. */
    private static Map<String, Object> rule(int id, String number, String name, Map<String, Object> step) {
        // Each rule gets the same system, model, status, enable flag and single period as BR1, so
        // run(ORG, PERIOD, id) can select it. The step map becomes its only step entry.
        Map<String, Object> rule = new HashMap<>(Map.of("id", id, "number", number, "name", name, "analysismodel", 7, "analysissystem", 5,
                "status", "C", "enable", "1", "startperiod", 202401, "endperiod", 202401));
        rule.put("stepentry", List.of(step));
        return rule;
    }

    /** Runs one business rule of model 7 for an org and period as the execute form starts it; returns its execution log. */
    static ExecutionLogDTO run(long org, long period, long businessRuleId) throws InterruptedException {
        Map<String, Object> param = new HashMap<>(8);
        param.put("systemId", 5L);
        param.put("modelId", 7L);
        // Set.of is immutable, so the org set is copied into a HashSet.
        param.put("orgIds", new HashSet<>(Set.of(org)));
        param.put("startPeriodId", period);
        param.put("businessPlanId", 0L);
        param.put("businessRuleId", businessRuleId);
        // The logs built here are handed to the task engine under a fresh global id; the returned
        // key is what the status is polled by.
        List<ExecutionLogDTO> logs = PAExecutorHelper.processRuleExecute(param);
        String taskKey = EngineServiceFactory.getTaskExecuteEngineService().work(logs, new TaskInst(false, DB.genGlobalLongId()));
        IDataSimpleWorkTaskStatisticStatus status = null;
        // Polls every 100 ms for at most 300 rounds (about 30 seconds) and stops as soon as the
        // status reports the task ended.
        for (int i = 0; i < 300 && (status == null || !status.isTaskEnd()); i++) {
            Thread.sleep(100);
            status = IDataWorkTaskManager.getInstance().getTaskStatisticStatus(taskKey);
        }
        // Fails when polling timed out (no status, or not ended) or when the task ended with an
        // error.
        assertTrue(status != null && status.isTaskEnd() && !status.isWithError(), "rule run did not end well");
        return logs.get(0);
    }

    /** A summary row of the model table, or a detail row of it when it names its summary. */
    private static String row(long id, String dept, int amount, Integer summaryId) {
        // A summary row (summaryId null) gets collectstatus 1, operationstatus 0 and no summaryid.
        // A detail row gets collectstatus 0 and operationstatus 1 and names its summary; e.g.
        // row(9101, "D0", 10, 9001) ends with "operationstatus": 1, "situationtype": 0,
        // "summaryid": 9001}.
        return ("{\"id\": %d, \"org\": 101, \"period\": 202401, \"account\": 601, \"dept\": \"%s\", \"amount\": %d, \"collectstatus\": %d,"
                + " \"datastatus\": 0, \"del\": 0, \"offstatus\": 0, \"operationstatus\": %d, \"situationtype\": 0%s}").formatted(id, dept, amount,
                summaryId == null ? 1 : 0, summaryId == null ? 0 : 1, summaryId == null ? "" : ", \"summaryid\": " + summaryId);
    }

    /** The field rows of the bill's one before (_b, from a summary row) or after (_p) row of 3. */
    private static String card(String suffix, long detail, long originId, String dept) {
        // The doubled %% survive this first format as %s, so field becomes a template with the
        // detail id fixed and three slots left for key, type and value.
        String field = "{\"billid\": 1, \"entryid\": 81, \"detailid\": %d, \"seq\": 1, \"fieldkey\": \"%%s\", \"fieldtype\": \"%%s\", \"fieldvalue\": \"%%s\"}"
                .formatted(detail);
        // Each key carries the suffix (e.g. dept_b or dept_p). The rows give one card 101, 202401,
        // 601, the dept and 3.00, so the same 3 moves from D9 to D1.
        String rows = String.join(", ", field.formatted("org" + suffix, "DynamicObject:Long", "101"),
                field.formatted("period" + suffix, "DynamicObject:Long", "202401"), field.formatted("account" + suffix, "DynamicObject:Long", "601"),
                field.formatted("dept" + suffix, "String", dept), field.formatted("amount" + suffix, "BigDecimal", "3.00"));
        // Only the before card passes an origin (9003, the D9 summary row) and gets the extra
        // originid row; the after card passes 0 and gets none.
        return originId == 0 ? rows : rows + ", " + field.formatted("originid", "Long", originId);
    }
}
