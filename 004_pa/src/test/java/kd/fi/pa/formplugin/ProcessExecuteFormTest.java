/*
 * Runs one stored task flow end to end against a host loaded once for the class. It plays the
 * fetch application's side by calling PATaskArrangeService methods with the node log's id and
 * request id. Nodes run on their own thread, so checks that follow a start or a callback first
 * poll the process instance or node log with waitFor or await. The helpers turn rows of
 * pa_processinstance, pa_nodelog, pa_operationlog, faf_servicerequest and the detail table into
 * values compared by plain equality. The steps depend on one another: the second period starts
 * only after the first ends, and the final service calls rely on 2024-02 being on hold.
 */
package kd.fi.pa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Forms;
import kd.bos.host.Host;
import kd.bos.mservice.result.ServiceResult;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

/**
 * Job 23: the audited flow F1 (start -> fetch -> rule -> end, as the designer stores it) is run from its list for
 * 2024-01 and 2024-02 through pa_processexecute (first clicked without a period: refused). One instance per period;
 * 2024-01 starts, its fetch node hands its request to the fetch service, and when that application reports success
 * the rule node runs rule BR1 (A0 derived to project P1: 2 / -2, as by hand) and the end node closes the instance.
 * 2024-02 then starts by itself; its fetch reports 2 of 3 sub-tasks done (subTaskNotify), fails (taskFail: logged, the
 * flow goes on running) and is put on hold (taskPending). Through the service (executeProcess) 2024-02 is then refused
 * while on hold, and 2024-01 starts again.
 */
class ProcessExecuteFormTest {

    /**
     * Loaded once for the class. The single test reads and changes this state, so its steps cannot
     * be reordered or split into separate tests without reloading.
     */
    @BeforeAll
    static void load() {
        Host.start(1L, 101L);
        // The shared field list is spliced as JSON members into both table definitions, so it must
        // be a comma-separated list of name/type pairs without braces.
        String fields = AllocatedModel.TABLE_PROJECT;
        // formatted fills both %1$s with the same list, and any other % in this text would be read
        // as a format specifier. The doubled backslashes leave \" in the JSON, so the mapping
        // texts hold JSON inside strings. The summary rows A0 2 and Z0 5 each have one detail row,
        // and only A0 matches the derivation's send value.
        Host.load("""
            {"metadata": {
              "pa_t231": {"type": "bill", "fields": {%1$s}},
              "pa_t231_d": {"type": "bill", "fields": {%1$s, "summaryid": "long", "sourceformid": "text", "sourcebillid": "long",
                            "execlogid": "long", "subexeclogid": "long", "execparentbillid": "long", "createstamp": "long"}}},
             "data": {
              "bos_user": [{"id": 1, "number": "U1", "name": "管理员"}],
              "bos_org": [{"id": 101, "number": "O1", "name": "组织一", "enable": "1"}],
              "bd_periodtype": [{"id": 1, "number": "M", "name": "月"}],
              "bd_period": [{"id": 202401, "number": "202401", "name": "2024-01", "periodtype": 1, "periodyear": 2024, "periodnumber": 1,
                             "begindate": "2024-01-01", "enddate": "2024-01-31"},
                            {"id": 202402, "number": "202402", "name": "2024-02", "periodtype": 1, "periodyear": 2024, "periodnumber": 2,
                             "begindate": "2024-02-01", "enddate": "2024-02-29"}],
              "bd_accountview": [{"id": 601, "number": "6601", "name": "费用", "pltype": "1"}],
              "bos_entityobject": [{"id": "bos_org", "number": "bos_org"}, {"id": "bd_period", "number": "bd_period"},
                                   {"id": "bd_accountview", "number": "bd_accountview"}],
              "pa_anasystemsetting": [{"id": 5, "number": "S1", "name": "体系", "enable": "1"}],
              "pa_dimension": [{"id": 11, "number": "org", "name": "组织", "dimensiontype": "1", "dimensionsource": "bos_org"},
                               {"id": 12, "number": "period", "name": "期间", "dimensiontype": "1", "dimensionsource": "bd_period"},
                               {"id": 13, "number": "account", "name": "科目", "dimensiontype": "1", "dimensionsource": "bd_accountview"},
                               {"id": 14, "number": "dept", "name": "部门", "dimensiontype": "3"},
                               {"id": 15, "number": "project", "name": "项目", "dimensiontype": "3"}],
              "pa_measure": [{"id": 21, "number": "amount", "name": "金额", "measuretype": "1", "precision": 2}],
              "pa_analysismodel": [{"id": 7, "number": "M1", "name": "模型", "analysis_system": 5, "tablenumber": "t231",
                 "enable": "1", "version": "1", "periodtype": 1,
                 "dimension_entry": [{"dimension": 11, "necessity_dim": "0"}, {"dimension": 12, "necessity_dim": "1"},
                                     {"dimension": 13, "necessity_dim": "2", "field_number_tag": "number"}, {"dimension": 14}, {"dimension": 15}],
                 "measure_entry": [{"measure": 21}]}],
              "pa_syncdataschema": [{"id": 51, "analysismodel": 7, "enable": "1"}, {"id": 52, "analysismodel": 7, "enable": "1"}],
              "pa_accperiodlock": [{"id": 301, "analysissystem": 5, "analysismodel": 7, "choseorg": 101, "period": 202401, "isopen": "1"},
                                   {"id": 302, "analysissystem": 5, "analysismodel": 7, "choseorg": 101, "period": 202402, "isopen": "1"}],
              "pa_mappingrelationship": [{"id": 71, "number": "MR1", "name": "部门到项目", "enable": "1",
                 "entryentity": [{"sourcedimtext": "{\\"dept\\": \\"A0\\"}", "targetdimtext": "{\\"project\\": \\"P1\\"}"}]}],
              "pa_derivationrule": [{"id": 61, "number": "DR1", "name": "推导项目", "analysismodel": 7, "analysissystem": 5, "status": "C",
                 "enable": "1", "derivationmode": "B", "mappingrelationship": 71,
                 "sendentryentity": [{"senddimension": 14, "combofield": "A", "dimensionvalue": "A0", "dimensiontext_tag": "A0"}],
                 "source_entryentity": [{"sourcefield": 14}], "target_entryentity": [{"targetfield": 15}]}],
              "pa_businessrule": [{"id": 41, "number": "BR1", "name": "月末规则", "analysismodel": 7, "analysissystem": 5, "createorg": 101, "useorg": 101,
                 "status": "C", "enable": "1", "startperiod": 202401, "endperiod": 202402,
                 "stepentry": [{"cardhandletype": "A", "cardstepname": "推导", "cardderivationmodel": 61}]}],
              "pa_taskarrangement": [{"id": 91, "number": "F1", "name": "月结", "anasystem": 5, "periodtype": 1, "creator": 1,
                 "processmanager": [1], "status": "C", "enable": "1", "nodedatainfo_tag": "n1>n2>n3>n4",
                 "nodeentryentity": [{"nodeid": "n1", "nodetype": "node-start", "nodename": "开始"},
                    {"nodeid": "n2", "nodetype": "node-fetch-data", "nodename": "取数", "anamodel": 7, "fetchdataorg": [101]},
                    {"nodeid": "n3", "nodetype": "node-exec-rule", "nodename": "规则", "anamodel": 7, "businessrule": 41, "executeorg": [101]},
                    {"nodeid": "n4", "nodetype": "node-end", "nodename": "结束"}],
                 "relationentryentity": [{"relationid": "l1", "sourcenodeid": "n1", "targetnodeid": "n2"},
                    {"relationid": "l2", "sourcenodeid": "n2", "targetnodeid": "n3"}, {"relationid": "l3", "sourcenodeid": "n3", "targetnodeid": "n4"}]}],
              "pa_t231": [{"id": 9001, "org": 101, "period": 202401, "account": 601, "dept": "A0", "project": " ", "amount": 2,
                           "collectstatus": 1, "datastatus": 0, "del": 0, "offstatus": 0, "operationstatus": 0, "situationtype": 0},
                          {"id": 9002, "org": 101, "period": 202401, "account": 601, "dept": "Z0", "project": " ", "amount": 5,
                           "collectstatus": 1, "datastatus": 0, "del": 0, "offstatus": 0, "operationstatus": 0, "situationtype": 0}],
              "pa_t231_d": [{"id": 9101, "org": 101, "period": 202401, "account": 601, "dept": "A0", "project": " ", "amount": 2, "summaryid": 9001,
                           "collectstatus": 0, "datastatus": 0, "del": 0, "offstatus": 0, "operationstatus": 1, "situationtype": 0},
                            {"id": 9102, "org": 101, "period": 202401, "account": 601, "dept": "Z0", "project": " ", "amount": 5, "summaryid": 9002,
                           "collectstatus": 0, "datastatus": 0, "del": 0, "offstatus": 0, "operationstatus": 1, "situationtype": 0}]}}
            """.formatted(fields));
    }

    /**
     * The throws clause comes from the Thread.sleep in the polling helpers.
     */
    @Test
    void aFlowRunsPerPeriodAndMovesOnWithItsCallbacks() throws InterruptedException {
        ListView list = Forms.openList("pa_taskarrangement");
        // The list operation acts on the selected row, flow 91, and opens the pa_processexecute
        // dialog that lastShown picks up.
        Forms.selectListRows(list, 91L);
        Host.invokeOperation(list, "execute");
        BaseView execute = Forms.lastShown(list);
        // clicked before a period is picked: refused, nothing started
        Forms.click(execute, "btnok");
        assertEquals(List.of("请按要求填写“执行期间”。"), execute.getMessages(null));
        // Both periods are picked in one lookup, which yields one instance per period.
        Forms.pick(Forms.openF7(execute, "mulperiod", -1), 202401L, 202402L);
        Forms.setValue(execute, "asconfigured", true);
        Forms.click(execute, "btnok");
        // Success is posted on the list, not on the dialog.
        assertEquals(List.of("执行成功。"), list.getMessages("success"));

        // one instance per period: 2024-01 runs, 2024-02 waits; the fetch node's request reached the fetch service
        long first = instance(202401).getLong("id");
        // instance throws if the row is missing, so both instances must exist when execute
        // returns, before any waiting.
        assertEquals("6", instance(202402).getString("executestate"));
        // requestid stays 0 until the fetch node, on its own thread, hands its request on; await
        // polls until it is set.
        DynamicObject fetch = await(first, "n2", "requestid");
        assertEquals(3L, fetch.getLong("taskcount"));
        // request rebuilds the params with sorted keys, so the expected JSON does not depend on
        // how the service serialised them.
        assertEquals("createSyncDataTask {\"analysisModelId\":7,\"orgIdSet\":[101],\"periodId\":202401}", request(fetch.getLong("requestid")));

        // the fetch application reports success: the rule node runs BR1, the end node closes the instance
        Host.call("fi", "pa", "PATaskArrangeService", "taskSuccess", fetch.getLong("id"), fetch.getLong("requestid"), null);
        // The arguments are the node log id, the request id and null. The state is polled because
        // the rule and end nodes run after the call returns. A timeout shows up at the next
        // assertion, not inside waitFor.
        waitFor(() -> "2".equals(instance(202401).getString("executestate")));
        assertEquals("100%", instance(202401).getString("progress"));
        assertEquals(Map.of("n1", "2", "n2", "2", "n3", "2", "n4", "2"), nodeStates(first));
        // get(0) relies on the rule run being the only execution log so far.
        DynamicObject run = Host.query("pa_executionlog", "id, execution_status").get(0);
        assertEquals("2", run.getString("execution_status"));
        // Worked key: this run's detail rows with dept A0, project P1 and datastatus 2 give "A0/P1
        // 2". Rows with dept A0, project " " trimmed to empty and datastatus -2 give "A0/ -2". Z0
        // adds no key, since the map holds only these two.
        assertEquals(Map.of("A0/P1 2", new BigDecimal("2.00"), "A0/ -2", new BigDecimal("-2.00")),
                amounts(new QFilter("execlogid", "=", run.getLong("id"))));

        // 2024-02 starts by itself; its fetch reports 2 of 3 sub-tasks done, then fails while the instance keeps running
        long second = instance(202402).getLong("id");
        // The second instance starts only after the first ends, so its fetch is awaited the same
        // way.
        fetch = await(second, "n2", "requestid");
        // subTaskNotify reads this task-management row for the request: three sub-task entries,
        // two of them with status 3.
        Host.load("{\"data\": {\"faf_taskmanagement\": [{\"requestid\": " + fetch.getLong("requestid")
                + ", \"entryentity\": [{\"subtaskstatus\": \"3\"}, {\"subtaskstatus\": \"3\"}, {\"subtaskstatus\": \"2\"}]}]}}");
        Host.call("fi", "pa", "PATaskArrangeService", "subTaskNotify", fetch.getLong("id"), fetch.getLong("requestid"));
        // 2 of 3 sub-tasks is 66.7%, shown as 67%.
        assertEquals("67%", node(second, "n2").getString("progress"));
        // the failure is logged on the node and the instance (the fetch node does not end the flow); then it is put on hold
        Host.call("fi", "pa", "PATaskArrangeService", "taskFail", fetch.getLong("id"), fetch.getLong("requestid"), "取数失败", false);
        // Only the start node and the failed fetch have node logs, so the map holds just these
        // two.
        assertEquals(Map.of("n1", "2", "n2", "3"), nodeStates(second));
        // Only the last line of the instance log is checked, and the expected text keeps its
        // trailing space.
        String[] log = instance(202402).getString("log_tag").split("\n");
        assertEquals("1 节点取数中任务取数失败 ", instance(202402).getString("executestate") + " " + log[log.length - 1]);
        // taskPending takes the node log id and a remark, with no request id.
        Host.call("fi", "pa", "PATaskArrangeService", "taskPending", fetch.getLong("id"), "等待补录");
        assertEquals("4", instance(202402).getString("executestate"));
        assertEquals(Map.of("n1", "2", "n2", "4"), nodeStates(second));
        // opLogs orders by operatetime, so the manual start comes before the system hold.
        assertEquals(List.of("1 手工执行", "2 系统暂挂，触发暂挂的节点：取数"), opLogs(second));

        // started through the service: refused while 2024-02 is on hold; 2024-01 runs again, its fetch handed on
        ServiceResult<?> result = (ServiceResult<?>) Host.call("fi", "pa", "PATaskArrangeService", "executeProcess", "F1", 202402L, true, null);
        // The arguments are the flow number, the period id, a flag and null. The 2024-02 instance
        // on hold counts as one still running.
        assertEquals("所选的任务流在2024-02中已有执行中的任务流实例。", result.getMessage());
        // The 2024-01 instance has ended, so a new run is accepted and the result's data carries
        // the new instance id used by await.
        result = (ServiceResult<?>) Host.call("fi", "pa", "PATaskArrangeService", "executeProcess", "F1", 202401L, true, null);
        fetch = await((Long) result.getData(), "n2", "requestid");
        // The rerun sends the same request as the first 2024-01 run: same model, org and period.
        assertEquals("createSyncDataTask {\"analysisModelId\":7,\"orgIdSet\":[101],\"periodId\":202401}", request(fetch.getLong("requestid")));
    }

    private static DynamicObject instance(long period) {
        // Returns the period's first instance and throws when there is none. Once 2024-01 runs
        // again it has two, which is why the rerun is followed through its returned id.
        return Host.query("pa_processinstance", "id, executestate, progress, log_tag", new QFilter("period", "=", period)).get(0);
    }

    private static DynamicObject node(long instance, String nodeId) {
        List<DynamicObject> rows = Host.query("pa_nodelog", "id, requestid, taskcount, progress, executestate",
                new QFilter("instance", "=", instance).and("nodeid", "=", nodeId));
        // null while the node has no log yet, which await treats as not ready.
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The node's log once the field is set (the node runs on its own thread). */
    private static DynamicObject await(long instance, String nodeId, String field) throws InterruptedException {
        // Each check queries twice, so the null test and the field read each see their own row.
        waitFor(() -> node(instance, nodeId) != null && node(instance, nodeId).getLong(field) != 0);
        // After a timeout this may still be null or hold 0 in the field, and the caller then fails
        // on its next read.
        return node(instance, nodeId);
    }

    /** Waits up to 30 s until done (also used by ProcessInstanceListTest). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 300 checks at 100 ms each make the 30 s. The condition is tested before each sleep, so
        // one already true returns at once. Running out of tries returns without throwing.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
    }

    /** Node id -> execute state of an instance's node logs (also used by ProcessInstanceListTest). */
    static Map<String, String> nodeStates(long instance) {
        // The TreeMap keeps node ids sorted; a second log with the same node id would overwrite
        // the first.
        Map<String, String> states = new TreeMap<>();
        Host.query("pa_nodelog", "nodeid, executestate", new QFilter("instance", "=", instance))
                .forEach(r -> states.put(r.getString("nodeid"), r.getString("executestate")));
        return states;
    }

    private static List<String> opLogs(long instance) {
        // Stream.sorted is stable, so rows with equal operatetime keep their query order.
        return Host.query("pa_operationlog", "operation, remark, operatetime", new QFilter("instance", "=", instance)).stream()
                .sorted(java.util.Comparator.comparing(r -> r.getDate("operatetime")))
                .map(r -> r.getString("operation") + " " + r.getString("remark")).toList();
    }

    private static String request(long requestId) {
        // get(0) takes the first service request with this id and throws if none was written.
        DynamicObject r = Host.query("faf_servicerequest", "method, params", new QFilter("requestid", "=", requestId)).get(0);
        // fastjson's parseObject returns a JSONObject, which is a Map.
        Map<String, Object> params = com.alibaba.fastjson.JSON.parseObject(r.getString("params"));
        // Map.of rejects null values, so a missing analysisModelId, orgIdSet or periodId throws
        // here. The TreeMap orders the keys as analysisModelId, orgIdSet, periodId.
        return r.getString("method") + " " + com.alibaba.fastjson.JSON.toJSONString(new TreeMap<>(Map.of("analysisModelId", params.get("analysisModelId"),
                "orgIdSet", params.get("orgIdSet"), "periodId", params.get("periodId"))));
    }

    private static Map<String, BigDecimal> amounts(QFilter filter) {
        Map<String, BigDecimal> amounts = new TreeMap<>();
        // merge sums rows sharing a dept/project/datastatus key. Each amount is set to scale 2
        // first, so the sums equal the expected 2.00 values under BigDecimal.equals. setScale
        // would throw if an amount had more than two decimals.
        Host.query("pa_t231_d", "dept, project, datastatus, amount", filter).forEach(r -> amounts.merge(
                r.getString("dept") + "/" + r.getString("project").trim() + " " + r.getLong("datastatus"), r.getBigDecimal("amount").setScale(2), BigDecimal::add));
        return amounts;
    }
}
