/*
 * Loads an analysis model with its dimensions, measure, open periods, three step rules and two
 * business rules, then drives the pa_businessexecute form as a user would. The single test checks
 * the rule lookup and a refused out-of-range period. It then runs rule 41 for 2024-01, polls the
 * progress bar to the end and checks the run log, the per-step logs, the pa_ruleexecdetail links
 * and the amounts left in the detail and summary tables. rows supplies the source rows for both
 * tables, and amounts folds queried rows into "dept/project datastatus" keys. Rule 43 is loaded
 * afterwards and run on the same data, which the first run left with Z0 unchanged.
 */
package kd.fi.pa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.ProgressBar;
import kd.bos.host.Forms;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Job 11: rules run by hand from pa_businessexecute. The audited business rule, picked in the form's own lookup,
 * has a derivation step (dept A0 -> project P1 by a mapping relationship), an allocation step (B0 sent to B1..B3
 * at fixed rates, the tail on the largest rate) and a generate step (a script turning each C0 row into a C1 row
 * of four times its amount); each step's source rows are recorded with the rows they produced. A period outside
 * the rule's period range is refused with the engine's message. A second rule's mapping-table step maps one column of
 * the table onto two target dimensions.
 */
class RuleExecuteFormTest {

    /**
     * Runs once before the test, so the data loaded here is shared by both runs in the test
     * method.
     */
    @BeforeAll
    static void load() {
        // The second argument is the same org id 101 that the loaded data and the form's org_field
        // use.
        Host.start(1L, 101L);
        // The same field list fills %1$s in both table definitions, so pa_t411_d holds every
        // pa_t411 field plus its own tracking columns.
        String fields = AllocatedModel.TABLE_PROJECT;
        // The generate script keeps only rows with dept = 'C0' and maps each to a copy with dept
        // C1 and four times the amount. C0's amount 2 thus becomes a C1 row of 8.
        // JSON.toJSONString quotes and escapes it so it can stand as a JSON string in %2$s.
        String script = "import { GenerateRuleBaseScript, ScriptMapFunction } from \"@scope/fi-pa/kd/fi/pa/algox/script\";\n"
                + "var func = new ScriptMapFunction({ map: function (row, ctx) {\n"
                + "  var r = ctx.getResultRowMetaBuilder().createCopy(row);\n"
                + "  return r.updateValue(\"dept\", \"C1\").updateValue(\"amount\", r.getValue(\"amount\").multiply(java.math.BigDecimal.valueOf(4))).getRowX(); } });\n"
                + "var plugin = new GenerateRuleBaseScript({ generate: function () {\n"
                + "  var proxy = this.getMapFunctionProxy();\n"
                + "  proxy.getContext().setResultRowMetaBuilder(this.getResultRowMetaBuilder());\n"
                + "  return this.getModelDataSetX().filter(\"dept = 'C0'\").map(proxy); } });\n";
        // Positional arguments let %1$s appear twice. Rule 42 has status A and no steps, while 41
        // is status C and covers only 202401. Its allocation lists B1, B3, B2 at 33.33, 33.34,
        // 33.33. The doubled backslashes leave \" in the text, so the nested JSON stays one string
        // value.
        Host.load("""
            {"metadata": {
              "pa_t411": {"type": "bill", "fields": {%1$s}},
              "pa_t411_d": {"type": "bill", "fields": {%1$s, "summaryid": "long", "sourceformid": "text", "sourcebillid": "long",
                            "execlogid": "long", "subexeclogid": "long", "execparentbillid": "long", "createstamp": "long"}}},
             "data": {
              "bos_org": [{"id": 101, "number": "O1", "name": "组织一", "enable": "1"}],
              "bd_periodtype": [{"id": 1, "number": "M", "name": "月"}],
              "bd_period": [{"id": 202401, "number": "202401", "name": "2024-01", "periodtype": 1, "periodyear": 2024, "periodnumber": 1,
                             "begindate": "2024-01-01", "enddate": "2024-01-31"},
                            {"id": 202402, "number": "202402", "name": "2024-02", "periodtype": 1, "periodyear": 2024, "periodnumber": 2,
                             "begindate": "2024-02-01", "enddate": "2024-02-29"}],
              "bd_accountview": [{"id": 601, "number": "6601", "name": "费用", "pltype": "1"}],
              "bos_entityobject": [{"id": 1, "number": "bos_org", "pkfieldtype": 1}, {"id": 2, "number": "bd_period", "pkfieldtype": 1},
                                   {"id": 3, "number": "bd_accountview", "pkfieldtype": 1}],
              "pa_anasystemsetting": [{"id": 5, "number": "S1", "name": "体系", "enable": "1"}],
              "pa_dimension": [{"id": 11, "number": "org", "name": "组织", "dimensiontype": "1", "dimensionsource": 1},
                               {"id": 12, "number": "period", "name": "期间", "dimensiontype": "1", "dimensionsource": 2},
                               {"id": 13, "number": "account", "name": "科目", "dimensiontype": "1", "dimensionsource": 3},
                               {"id": 14, "number": "dept", "name": "部门", "dimensiontype": "3"},
                               {"id": 15, "number": "project", "name": "项目", "dimensiontype": "3"}],
              "pa_measure": [{"id": 21, "number": "amount", "name": "金额", "measuretype": "1", "precision": 2}],
              "pa_analysismodel": [{"id": 7, "number": "M1", "name": "模型", "analysis_system": 5, "tablenumber": "t411",
                 "enable": "1", "version": "1", "periodtype": 1,
                 "dimension_entry": [{"dimension": 11, "necessity_dim": "0"}, {"dimension": 12, "necessity_dim": "1"},
                                     {"dimension": 13, "necessity_dim": "2", "field_number_tag": "number"}, {"dimension": 14}, {"dimension": 15}],
                 "measure_entry": [{"measure": 21}]}],
              "pa_accperiodlock": [{"id": 301, "analysissystem": 5, "analysismodel": 7, "choseorg": 101, "period": 202401, "isopen": "1"},
                                   {"id": 302, "analysissystem": 5, "analysismodel": 7, "choseorg": 101, "period": 202402, "isopen": "1"}],
              "pa_mappingrelationship": [{"id": 71, "number": "MR1", "name": "部门到项目", "enable": "1",
                 "entryentity": [{"sourcedimtext": "{\\"dept\\": \\"A0\\"}", "targetdimtext": "{\\"project\\": \\"P1\\"}"}]}],
              "pa_derivationrule": [{"id": 61, "number": "DR1", "name": "推导项目", "analysismodel": 7, "analysissystem": 5, "status": "C",
                 "enable": "1", "derivationmode": "B", "mappingrelationship": 71,
                 "sendentryentity": [{"senddimension": 14, "combofield": "A", "dimensionvalue": "A0", "dimensiontext_tag": "A0"}],
                 "source_entryentity": [{"sourcefield": 14}], "target_entryentity": [{"targetfield": 15}]}],
              "pa_sharerulenew": [{"id": 31, "number": "SR1", "name": "费用分摊", "analysismodel": 7, "analysissystem": 5, "status": "C", "enable": "1",
                 "mulbasedatafield": [21], "sendratetype": "A", "sendrate": 100, "receiverule": "C", "taildifferencetype": "A",
                 "multiorgshare": "0", "negativesharefactortype": "1", "zerosharefactortype": "1",
                 "sendentryentity": [{"senddimension": 14, "combofield": "A", "senddimtype": "3", "dimensionvalue": "B0"}],
                 "receiveentryentity": [{"receivedimension": 14, "receivedimtype": "3"}],
                 "savesubflexdata": [{"subvalue_tag": "{\\"dept_0\\": \\"B1\\", \\"sharerate_1\\": 33.33}"},
                                     {"subvalue_tag": "{\\"dept_0\\": \\"B3\\", \\"sharerate_1\\": 33.34}"},
                                     {"subvalue_tag": "{\\"dept_0\\": \\"B2\\", \\"sharerate_1\\": 33.33}"}]}],
              "pa_generaterule": [{"id": 81, "number": "GR1", "name": "四倍生成", "analysismodel": 7, "analysissystem": 5, "status": "C",
                 "enable": "1", "runstatus": "B", "crossorg": false, "script_context_tag": %2$s}],
              "pa_businessrule": [{"id": 41, "number": "BR1", "name": "月末规则", "analysismodel": 7, "analysissystem": 5, "createorg": 101, "useorg": 101,
                 "status": "C", "enable": "1", "startperiod": 202401, "endperiod": 202401,
                 "stepentry": [{"cardhandletype": "A", "cardstepname": "推导", "cardderivationmodel": 61},
                               {"cardhandletype": "B", "cardstepname": "分摊", "cardsharemodel": 31},
                               {"cardhandletype": "C", "cardstepname": "生成", "cardgeneratemodel": 81}]},
                                  {"id": 42, "number": "BR2", "name": "草稿规则", "analysismodel": 7, "analysissystem": 5, "createorg": 101, "useorg": 101,
                 "status": "A", "enable": "1", "startperiod": 202401, "endperiod": 202401}],
              "pa_t411": [%3$s],
              "pa_t411_d": [%4$s]}}
            """.formatted(fields, com.alibaba.fastjson.JSON.toJSONString(script), rows(false), rows(true)));
    }

    /** One source row per dept: A0 2, B0 1, C0 2, Z0 5 (detail ids 91xx point at their summaries 90xx). */
    private static String rows(boolean detail) {
        // Builds only the comma-separated objects; the template supplies the surrounding brackets.
        StringBuilder json = new StringBuilder();
        // depts and amounts are parallel arrays read by the same index.
        String[] depts = {"A0", "B0", "C0", "Z0"};
        String[] amounts = {"2", "1", "2", "5"};
        // Example for i = 1 and detail true: id 9102, dept B0, amount 1, collectstatus 0,
        // operationstatus 1 and summaryid 9002. The summary row instead has id 9002, collectstatus
        // 1, operationstatus 0 and no summaryid.
        for (int i = 0; i < depts.length; i++) {
            // The comma is left out before the first object only, so the list never starts with a
            // stray separator.
            json.append(i == 0 ? "" : ",").append("{\"id\": ").append(detail ? 9101 + i : 9001 + i)
                    .append(", \"org\": 101, \"period\": 202401, \"account\": 601, \"dept\": \"").append(depts[i])
                    .append("\", \"project\": \" \", \"amount\": ").append(amounts[i])
                    .append(", \"collectstatus\": ").append(detail ? 0 : 1).append(", \"datastatus\": 0, \"del\": 0, \"offstatus\": 0")
                    .append(", \"operationstatus\": ").append(detail ? 1 : 0).append(", \"situationtype\": 0")
                    .append(detail ? ", \"summaryid\": " + (9001 + i) : "").append('}');
        }
        // The project is a single space in every row, which is why amounts trims it before
        // building a key.
        return json.toString();
    }

    /** "dept/project datastatus" -> amount of the rows of an entity. */
    private static Map<String, BigDecimal> amounts(String entity, QFilter... filters) {
        // With no filters passed, every row of the entity is read, as the summary check does with
        // pa_t411.
        Map<String, BigDecimal> amounts = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "dept,project,datastatus,amount", filters)) {
            // Example: dept B1, project " " and datastatus 1 give the key "B1/ 1"; a project of P1
            // gives "A0/P1 2".
            String key = row.getString("dept") + "/" + row.getString("project").trim() + " " + row.getLong("datastatus");
            // Rows with equal keys are summed. setScale(2) matters because BigDecimal equality
            // counts scale: 2 would not equal the expected 2.00.
            amounts.merge(key, row.getBigDecimal("amount").setScale(2), BigDecimal::add);
        }
        // An entity with no matching rows yields an empty map.
        return amounts;
    }

    /**
     * Both rules run in one method because the second run's expectations rely on Z0 still holding
     * its source amount of 5 after the first run.
     */
    @Test
    void anAuditedRuleOfThreeStepsRunsFromTheExecuteForm() throws InterruptedException {
        // The system and model must be set before the lookup opens, because it lists only rules of
        // that system and model.
        BaseView execute = Host.openForm("pa_businessexecute");
        Host.setValue(execute, "analysis_system", 5L);
        Host.setValue(execute, "analysis_model", 7L);
        // org_field is a multi-value field, so it is set with an array even for one org.
        Host.setValue(execute, "org_field", new Object[]{101L});
        // 202402 is deliberately outside rule 41's period range, 202401 to 202401.
        Host.setValue(execute, "startperiod", 202402L);
        // the rule lookup lists the audited, enabled rules of the system and model only
        ListView lookup = Forms.openF7(execute, "business_rule", 0);
        // Rule 42 shares the system and model but has status A, so only 41 is listed.
        assertEquals(List.of(41L), lookup.getListData().stream().map(r -> r.getLong("id")).toList());
        Forms.pick(lookup, 41L);
        // Picking in the lookup stores the whole rule object in business_rule, not just its id.
        assertEquals(41L, ((DynamicObject) execute.getModel().getValue("business_rule")).getLong("id"));

        // 2024-02 lies outside the rule's period range: the engine helper refuses it and nothing runs
        Forms.invokeOperation(execute, "execute");
        // The refusal names the rule by its name field.
        assertEquals(List.of("以下规则在所选期间不可用，请重新选择：月末规则"), execute.getMessages(null));
        // No execution log exists, so the refusal happens before any run is recorded. The queryOne
        // below relies on this.
        assertEquals(0, QueryServiceHelper.query("pa_executionlog", "id", new QFilter[0]).size());

        Host.setValue(execute, "startperiod", 202401L);
        // Clearing the messages makes the next assertion see only the messages of the second
        // execute.
        execute.getMessages().clear();
        Forms.invokeOperation(execute, "execute");
        // The start message is the only one; the run itself goes on while the test polls.
        assertEquals(List.of("执行开始。"), execute.getMessages(null));
        // the user watches the form's progress bar until the run ends
        ProgressBar bar = execute.getControl("progressbarap");
        // At most 300 polls 100 ms apart, about 30 seconds; the loop ends as soon as a poll leaves
        // the bar no longer running.
        for (int i = 0; i < 300 && bar.isRunning(); i++) {
            Thread.sleep(100);
            bar.poll();
        }
        // executioninfo carries the form's completion text once the bar stops.
        assertEquals("执行完成。", execute.getModel().getValue("executioninfo"));
        // With no filter this reads the only log, the one written by the run just ended.
        DynamicObject log = QueryServiceHelper.queryOne("pa_executionlog", "id, execution_status, business_rule", new QFilter[0]);
        // The run as a whole ends with status "2", the same code each step's log shows below.
        assertEquals("2", log.getString("execution_status"));
        assertEquals(41L, log.getLong("business_rule"));
        // This one filter ties both the step logs and the detail links to this run.
        QFilter ofLog = new QFilter("execution_logpk", "=", log.getLong("id"));
        Map<String, String> stepStatus = new HashMap<>();
        QueryServiceHelper.query("pa_ruleexeclog", "rule_type, execution_status", ofLog.toArray())
                .forEach(r -> stepStatus.put(r.getString("rule_type"), r.getString("execution_status")));
        // The keys A, B and C are the cardhandletype codes of rule 41's derivation, allocation and
        // generate steps.
        assertEquals(Map.of("A", "2", "B", "2", "C", "2"), stepStatus);
        // pa_ruleexecdetail: each step's source summary row against the detail rows it produced
        Map<Long, String> stepOfLog = new HashMap<>();
        // Maps each step log's id to its step type so each detail link can be labelled by step.
        QueryServiceHelper.query("pa_ruleexeclog", "id, rule_type", ofLog.toArray()).forEach(r -> stepOfLog.put(r.getLong("id"), r.getString("rule_type")));
        Map<String, List<String>> produced = new HashMap<>();
        // Each link pairs a source summary row id with the id of one pa_t411_d row it produced;
        // that row is then read for its key.
        for (DynamicObject d : QueryServiceHelper.query("pa_ruleexecdetail", "rule_execution_logpk, source_pk, target_pk", ofLog.toArray())) {
            DynamicObject t = QueryServiceHelper.queryOne("pa_t411_d", "dept, project, datastatus", new QFilter("id", "=", d.getLong("target_pk")).toArray());
            // Links are grouped under "step sourceId", for example "B 9002", each value being a
            // produced row's "dept/project datastatus".
            produced.computeIfAbsent(stepOfLog.get(d.getLong("rule_execution_logpk")) + " " + d.getLong("source_pk"), k -> new ArrayList<>())
                    .add(t.getString("dept") + "/" + t.getString("project").trim() + " " + t.getLong("datastatus"));
        }
        // Sorting removes any dependence on query order; "A0/ -2" sorts before "A0/P1 2" because a
        // space sorts before P.
        produced.values().forEach(Collections::sort);
        // A and B each produce a negative-status row beside their new rows, while C produces only
        // the C1 row. Z0 (9004) has no entry because no step sent it.
        assertEquals(Map.of("A 9001", List.of("A0/ -2", "A0/P1 2"), "B 9002", List.of("B0/ -1", "B1/ 1", "B2/ 1", "B3/ 1"),
                "C 9003", List.of("C1/ 8")), produced);

        // derived 2 / offset -2, allocated 1 (0.33 + 0.33 + 0.33, the 0.01 tail on B3's 33.34%) / -1, generated 8
        assertEquals(Map.of("A0/P1 2", new BigDecimal("2.00"), "A0/ -2", new BigDecimal("-2.00"),
                "B0/ -1", new BigDecimal("-1.00"), "B1/ 1", new BigDecimal("0.33"), "B2/ 1", new BigDecimal("0.33"),
                "B3/ 1", new BigDecimal("0.34"), "C1/ 8", new BigDecimal("8.00")),
                amounts("pa_t411_d", new QFilter("execlogid", "=", log.getLong("id"))));
        // summaries: A0 moved to project P1, B0 shared out, C0 kept and C1 added, Z0 untouched
        assertEquals(Map.of("A0/ 0", new BigDecimal("0.00"), "A0/P1 0", new BigDecimal("2.00"),
                "B0/ 0", new BigDecimal("0.00"), "B1/ 0", new BigDecimal("0.33"), "B2/ 0", new BigDecimal("0.33"),
                "B3/ 0", new BigDecimal("0.34"), "C0/ 0", new BigDecimal("2.00"), "C1/ 0", new BigDecimal("8.00"), "Z0/ 0", new BigDecimal("5.00")),
                amounts("pa_t411"));

        // a mapping-table step whose two targets (project and dept) both take the table's one code column: Z0 -> Z9/Z9
        Host.load("""
            {"metadata": {"cus_deptcode": {"type": "bill", "fields": {"dept": "text", "code": "text"}}},
             "data": {
              "bos_entityobject": [{"id": "cus_deptcode", "number": "cus_deptcode", "name": "部门编码对照", "modeltype": "BaseFormModel"}],
              "cus_deptcode": [{"id": 1, "dept": "Z0", "code": "Z9"}],
              "pa_derivationrule": [{"id": 62, "number": "DR2", "name": "对照推导", "analysismodel": 7, "analysissystem": 5, "status": "C",
                 "enable": "1", "derivationmode": "A", "mappingmaptype": "cus_deptcode", "derivationmulval": "A",
                 "sendentryentity": [{"senddimension": 14, "combofield": "A", "dimensionvalue": "Z0", "dimensiontext_tag": "Z0"}],
                 "mt_source_entryentity": [{"mt_source": 14, "mt_sourcefield_number": "dept", "mt_m_sourcefield_number": "dept"}],
                 "mt_target_entryentity": [{"mt_target": 15, "mt_targetfield_number": "project", "mt_m_targetfield_number": "code"},
                                           {"mt_target": 14, "mt_targetfield_number": "dept", "mt_m_targetfield_number": "code"}]}],
              "pa_businessrule": [{"id": 43, "number": "BR3", "name": "对照规则", "analysismodel": 7, "analysissystem": 5, "createorg": 101, "useorg": 101,
                 "status": "C", "enable": "1", "startperiod": 202401, "endperiod": 202401,
                 "stepentry": [{"cardhandletype": "A", "cardstepname": "对照推导", "cardderivationmodel": 62}]}]}}
            """);
        // A fresh form is opened for rule 43, which exists only after the second Host.load.
        BaseView again = Host.openForm("pa_businessexecute");
        Host.setValue(again, "analysis_system", 5L);
        Host.setValue(again, "analysis_model", 7L);
        Host.setValue(again, "org_field", new Object[]{101L});
        Host.setValue(again, "startperiod", 202401L);
        // Rule 43 is picked straight from the lookup; its list is not checked this time.
        Forms.pick(Forms.openF7(again, "business_rule", 0), 43L);
        // 202401 lies within rule 43's range, so this execute is not refused.
        Forms.invokeOperation(again, "execute");
        // The same bounded polling as the first run waits for rule 43 to end.
        ProgressBar bar2 = again.getControl("progressbarap");
        for (int i = 0; i < 300 && bar2.isRunning(); i++) {
            Thread.sleep(100);
            bar2.poll();
        }
        assertEquals("执行完成。", again.getModel().getValue("executioninfo"));
        // The filter on business_rule is needed because the first run's log is also present now.
        DynamicObject log2 = QueryServiceHelper.queryOne("pa_executionlog", "id, execution_status", new QFilter("business_rule", "=", 43L).toArray());
        assertEquals("2", log2.getString("execution_status"));
        // Z0's 5 from summary 9004 is looked up in cus_deptcode as Z9, and both targets take that
        // code column, giving "Z9/Z9 2" with 5.00. The sent Z0 row is offset by "Z0/ -2" with
        // -5.00.
        assertEquals(Map.of("Z9/Z9 2", new BigDecimal("5.00"), "Z0/ -2", new BigDecimal("-5.00")),
                amounts("pa_t411_d", new QFilter("execlogid", "=", log2.getLong("id"))));
    }
}
