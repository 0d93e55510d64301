/*
 * Seeds one organisation, last and current month, a model with a dept dimension, an audited
 * fixed-rate allocation rule, a flow and a fetch parameter on an older model, then drives the
 * pa_syncdataparam list as a user to create a rule, a fetch and a flow parameter. Each saved
 * parameter's id goes through task() into Host.runTask for the matching schedule task class, and
 * results are read back with Host.query: the execution log and allocated rows, the disabled flag
 * and service requests, and the process instance with its sync request. The three blocks share one
 * list view and the faf_servicerequest table, so the fetch check expects exactly the two requests
 * made before the flow runs. The rule run and the flow's fetch node write their results later, so
 * both are polled for.
 */
package kd.fi.pa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Forms;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

/**
 * Job 12: scheduled runs of parameters the user makes in pa_syncdataparam (period offset 1: last month). The rule
 * task runs the audited allocation rule (D0's 10 sent to D1..D3 at 33.33/33.34/33.33%, the tail on D3) as the
 * execute form does; the fetch task hands its parameter to the other application's fetch service and disables a
 * parameter whose model needs an upgrade; the flow task starts the flow as an automatic instance of last month, whose
 * fetch node hands its request on.
 * A rule parameter saved without its rule is refused with the form's message.
 */
class ScheduleTaskTest {

    /**
     * First day of the previous month, the month a period offset of 1 resolves to; a run in
     * January gives the first of December of the year before.
     */
    private static final LocalDate LAST = LocalDate.now().withDayOfMonth(1).minusMonths(1);
    /**
     * Year times 100 plus month, so month 2 of year Y ends in 02; it is also the id that period()
     * gives last month's bd_period row, and it is compared with getLong values later, hence long.
     */
    private static final long PERIOD = LAST.getYear() * 100L + LAST.getMonthValue();

    /**
     * Runs once for the class, so every block of the single test sees the same seeded data.
     */
    @BeforeAll
    static void load() {
        // The two ids are the seeded bos_user 1 and bos_org 101.
        Host.start(1L, 101L);
        // The month after LAST, so bd_period holds both the offset-1 month and the one following
        // it.
        LocalDate cur = LAST.plusMonths(1);
        // Field list shared by pa_t121 and pa_t121_d; the detail table adds summary, source and
        // log fields, and its execlogid is what picks out the run's own rows later.
        String table = AllocatedModel.TABLE_NO_ACCOUNT;
        // One D0 row of amount 10 in last month: the four plain %d take id, period, collectstatus
        // and operationstatus, and the trailing %s adds extra fields. Row 9001 (collect 1,
        // operation 0) goes into pa_t121, and row 9101 (collect 0, operation 1) goes into
        // pa_t121_d with summaryid 9001 pointing back at it.
        String row = "{\"id\": %d, \"org\": 101, \"period\": %d, \"dept\": \"D0\", \"amount\": 10, \"collectstatus\": %d, \"datastatus\": 0,"
                + " \"del\": 0, \"offstatus\": 0, \"operationstatus\": %d, \"situationtype\": 0%s}";
        // Explicit indexes: %1$s is the shared field list, %2$d is PERIOD for the open period lock
        // and the rule's start and end, %3$s and %4$s are the two bd_period rows, and %5$s and
        // %6$s are the seeded data rows. Model 8 has version "0" and no measure or dimension
        // entries, unlike model 7; P0 (8000000801) is the parameter on it.
        Host.load("""
            {"metadata": {"pa_t121": {"type": "bill", "fields": {%1$s}},
                          "pa_t121_d": {"type": "bill", "fields": {%1$s, "summaryid": "long", "sourceformid": "text", "sourcebillid": "long",
                                        "execlogid": "long", "subexeclogid": "long", "execparentbillid": "long", "createstamp": "long"}}},
             "data": {
              "bos_user": [{"id": 1, "number": "U1", "name": "管理员"}],
              "bos_org": [{"id": 101, "number": "O1", "name": "组织一", "enable": "1"}],
              "bd_periodtype": [{"id": 1, "number": "M", "name": "月"}],
              "bd_period": [%3$s, %4$s],
              "bos_entityobject": [{"id": "bos_org", "number": "bos_org", "pkfieldtype": 1}, {"id": "bd_period", "number": "bd_period", "pkfieldtype": 1}],
              "pa_anasystemsetting": [{"id": 5, "number": "S1", "name": "体系", "enable": "1"}],
              "pa_dimension": [{"id": 11, "number": "org", "name": "组织", "dimensiontype": "1", "dimensionsource": "bos_org"},
                               {"id": 12, "number": "period", "name": "期间", "dimensiontype": "1", "dimensionsource": "bd_period"},
                               {"id": 14, "number": "dept", "name": "部门", "dimensiontype": "3"}],
              "pa_measure": [{"id": 21, "number": "amount", "name": "金额", "measuretype": "1", "precision": 2}],
              "pa_analysismodel": [{"id": 7, "number": "M1", "name": "模型", "analysis_system": 5, "tablenumber": "t121", "enable": "1",
                 "version": "1", "periodtype": 1, "measure_entry": [{"measure": 21}],
                 "dimension_entry": [{"dimension": 11, "necessity_dim": "0"}, {"dimension": 12, "necessity_dim": "1"}, {"dimension": 14}]},
                                   {"id": 8, "number": "M2", "name": "旧模型", "analysis_system": 5, "tablenumber": "t121", "enable": "1",
                 "version": "0", "periodtype": 1}],
              "pa_accperiodlock": [{"id": 301, "analysissystem": 5, "analysismodel": 7, "choseorg": 101, "period": %2$d, "isopen": "1"}],
              "pa_sharerulenew": [{"id": 31, "number": "SR1", "name": "费用分摊", "analysismodel": 7, "analysissystem": 5, "status": "C", "enable": "1",
                 "mulbasedatafield": [21], "sendratetype": "A", "sendrate": 100, "receiverule": "C", "taildifferencetype": "A",
                 "multiorgshare": "0", "negativesharefactortype": "1", "zerosharefactortype": "1",
                 "sendentryentity": [{"senddimension": 14, "combofield": "A", "senddimtype": "3", "dimensionvalue": "D0"}],
                 "receiveentryentity": [{"receivedimension": 14, "receivedimtype": "3"}],
                 "savesubflexdata": [{"subvalue_tag": "{\\"dept_0\\": \\"D1\\", \\"sharerate_1\\": 33.33}"},
                                     {"subvalue_tag": "{\\"dept_0\\": \\"D3\\", \\"sharerate_1\\": 33.34}"},
                                     {"subvalue_tag": "{\\"dept_0\\": \\"D2\\", \\"sharerate_1\\": 33.33}"}]}],
              "pa_businessrule": [{"id": 41, "number": "BR1", "name": "分摊规则", "analysismodel": 7, "analysissystem": 5, "createorg": 101,
                 "useorg": 101, "status": "C", "enable": "1", "startperiod": %2$d, "endperiod": %2$d,
                 "stepentry": [{"cardhandletype": "B", "cardstepname": "分摊", "cardsharemodel": 31}]}],
              "pa_taskarrangement": [{"id": 91, "number": "F1", "name": "月结", "anasystem": 5, "periodtype": 1, "creator": 1, "status": "C",
                 "enable": "1", "processmanager": [1], "nodedatainfo_tag": "n1>n2>n3",
                 "nodeentryentity": [{"nodeid": "n1", "nodename": "开始", "nodetype": "node-start"},
                                     {"nodeid": "n2", "nodename": "取数", "nodetype": "node-fetch-data", "anamodel": 7, "fetchdataorg": [101]},
                                     {"nodeid": "n3", "nodename": "结束", "nodetype": "node-end"}],
                 "relationentryentity": [{"relationid": "l1", "relationnumber": "SequenceFlow0", "sourcenodeid": "n1", "targetnodeid": "n2"},
                                         {"relationid": "l2", "relationnumber": "SequenceFlow1", "sourcenodeid": "n2", "targetnodeid": "n3"}]}],
              "pa_syncdataparam": [{"id": 8000000801, "number": "P0", "name": "旧模型取数", "enable": "1", "operation": "1", "system": 5, "model": 8,
                 "org": [101], "timetype": "2", "periodbasedata": "bd_period", "periodoffset": "1"}],
              "pa_t121": [%5$s],
              "pa_t121_d": [%6$s]}}
            """.formatted(table, PERIOD, period(LAST), period(cur), row.formatted(9001, PERIOD, 1, 0, ""),
                row.formatted(9101, PERIOD, 0, 1, ", \"summaryid\": 9001")));
    }

    /**
     * Callers pass first-of-month values (LAST and cur), which become begindate as they are.
     */
    private static String period(LocalDate month) {
        // The repeated %1$d gives id, number and name the same yyyymm, while the next plain %d
        // takes the second argument, the year, because ordinary indexes ignore explicit ones.
        // Quarter is (month + 2) / 3, so month 11 gives 13 / 3 = 4; the end date is next month's
        // first day minus one day, which follows month length and leap years.
        return ("{\"id\": %d, \"number\": \"%1$d\", \"name\": \"%1$d\", \"periodtype\": 1, \"periodyear\": %d, \"periodquarter\": %d, \"periodnumber\": %d,"
                + " \"begindate\": \"%s\", \"enddate\": \"%s\", \"isadjustperiod\": false}").formatted(month.getYear() * 100L + month.getMonthValue(),
                month.getYear(), (month.getMonthValue() + 2) / 3, month.getMonthValue(), month, month.plusMonths(1).minusDays(1));
    }

    /** A new parameter from the list: operation, system, then the model picked in its lookup, orgs and last month. */
    private static BaseView param(ListView list, String number, String operation, Long model) {
        // showBill(null) opens a new, empty parameter bill from the list.
        BaseView param = list.showBill(null);
        Forms.setValue(param, "number", number);
        Forms.setValue(param, "name", number);
        Forms.setValue(param, "operation", operation);
        Forms.setValue(param, "system", 5L);
        // The flow parameter passes null and picks a process instead, so it gets no model or org.
        if (model != null) {
            Forms.pick(Forms.openF7(param, "model", -1), model);
            Forms.pick(Forms.openF7(param, "org", -1), 101L);
        }
        // Every parameter gets offset "1", which the log's startperiod and the instance's period
        // check against PERIOD.
        Forms.setValue(param, "periodoffset", "1");
        return param;
    }

    /**
     * The id is concatenated as it comes from the model, so id 8000000801 gives {"id": 8000000801,
     * "number": "pa_syncdataparam"}.
     */
    private static Map<String, Object> task(Object id) {
        return Map.of("syncdataparam", "{\"id\": " + id + ", \"number\": \"pa_syncdataparam\"}");
    }

    @Test
    void parametersMadeInTheFormRunRulesFetchAndFlowsOnSchedule() throws Exception {
        ListView list = Forms.openList("pa_syncdataparam");
        BaseView rule = param(list, "P1", "2", 7L);
        // param() sets neither field, so the form supplies "2" and "bd_period", the same values
        // the seeded P0 holds.
        assertEquals("2 bd_period", rule.getModel().getValue("timetype") + " " + rule.getModel().getValue("periodbasedata"));
        // saved without a rule or rule group: refused by the form
        Forms.invokeOperation(rule, "save");
        assertEquals(List.of("请选择要执行的规则组或业务规则。"), rule.getMessages(null));
        Forms.pick(Forms.openF7(rule, "businessrule", -1), 41L);
        Forms.invokeOperation(rule, "save");
        Host.runTask("kd.fi.pa.formplugin.schedule.PARuleExecuteScheduleTask", task(rule.getModel().getValue("id")));
        DynamicObject log = null;
        // At most 300 tries of 100 ms, about 30 seconds; the loop goes on while there is no log or
        // the status is a substring of "01", such as "0" or "1", and stops at any other status,
        // which the assertion then expects to be "2".
        for (int i = 0; i < 300 && (log == null || "01".contains(log.getString("execution_status"))); i++) {
            Thread.sleep(100);
            // Takes the first log of all; this holds only while the rule run is the sole execution
            // log.
            log = Host.query("pa_executionlog", "id, execution_type, execution_status, business_rule, startperiod").stream().findFirst().orElse(null);
        }
        assertEquals("2 2 41 " + PERIOD, log.getString("execution_type") + " " + log.getString("execution_status") + " " + log.getLong("business_rule")
                + " " + log.getLong("startperiod"));
        // D0's 10 leaves as -10 and arrives as 3.33, 3.33 and 3.34 (the 0.01 tail on D3's 33.34%)
        Map<String, BigDecimal> rows = new HashMap<>();
        // Filtering by this log's id leaves out the seeded row 9101, which has no execlogid.
        for (DynamicObject r : Host.query("pa_t121_d", "dept, amount", new QFilter("execlogid", "=", log.getLong("id")))) {
            // setScale(2) makes a stored 3.330 equal 3.33, since BigDecimal.equals counts scale;
            // keying by dept expects one row per department.
            rows.put(r.getString("dept"), r.getBigDecimal("amount").setScale(2));
        }
        // 10 × 33.33% = 3.333 rounds to 3.33 twice, while 10 × 33.34% = 3.334 alone would also
        // give 3.33; the expected 3.34 is 10 − 3.33 − 3.33, so the rows sum to 10 and cancel D0's
        // −10.
        assertEquals(Map.of("D0", new BigDecimal("-10.00"), "D1", new BigDecimal("3.33"), "D2", new BigDecimal("3.33"),
                "D3", new BigDecimal("3.34")), rows);

        // fetch: the old model's parameter is disabled and nothing of it handed on; the new one is handed to the service
        BaseView fetch = param(list, "P2", "1", 7L);
        Forms.invokeOperation(fetch, "save");
        // P0 runs first, which fixes the order of the two requests checked below.
        Host.runTask("kd.fi.pa.formplugin.schedule.PAFetchDataScheduleTask", task(8000000801L));
        Host.runTask("kd.fi.pa.formplugin.schedule.PAFetchDataScheduleTask", task(fetch.getModel().getValue("id")));
        assertEquals("0", Host.query("pa_syncdataparam", "enable", new QFilter("id", "=", 8000000801L)).get(0).getString("enable"));
        // The empty brackets are P0's request; the second carries the new parameter's id.
        assertEquals(List.of("createManageDataViewTask []", "createManageDataViewTask [" + fetch.getModel().getValue("id") + "]"),
                Host.query("faf_servicerequest", "method, params").stream().map(r -> r.getString("method") + " " + r.getString("params")).toList());

        // flow: the flow picked in the parameter's lookup starts as an automatic instance of last month
        BaseView flow = param(list, "P3", "3", null);
        Forms.pick(Forms.openF7(flow, "process", -1), 91L);
        Forms.invokeOperation(flow, "save");
        Host.runTask("kd.fi.pa.formplugin.schedule.PATaskArrangeScheduleTask", task(flow.getModel().getValue("id")));
        // The flow parameter names no period, so PERIOD here can only come from the offset of 1.
        DynamicObject instance = Host.query("pa_processinstance", "process, period, executetype, executestate").get(0);
        assertEquals("91 " + PERIOD + " 2 1", instance.getLong("process") + " " + instance.getLong("period") + " " + instance.getString("executetype")
                + " " + instance.getString("executestate"));
        // its fetch node asks the other application to sync model 7 of org 101 for that period
        List<DynamicObject> sync = List.of();
        // At most 100 tries of 100 ms, about 10 seconds.
        for (int i = 0; i < 100 && sync.isEmpty(); i++) {
            Thread.sleep(100);
            // The method filter keeps out the two createManageDataViewTask requests already
            // stored.
            sync = Host.query("faf_servicerequest", "params", new QFilter("method", "=", "createSyncDataTask"));
        }
        JSONObject request = JSON.parseObject(sync.get(0).getString("params"));
        // taskExecType 2 matches the instance's executetype, and orgIdSet prints as [101].
        assertEquals("7 [101] " + PERIOD + " 2", request.get("analysisModelId") + " " + request.get("orgIdSet") + " " + request.get("periodId") + " "
                + request.get("taskExecType"));
    }
}
