package kd.fi.pa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Forms;
import kd.bos.host.Host;
import kd.bos.mservice.result.ServiceResult;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

/**
 * Job 24: instances of flow F1 (start -> fetch -> end) are controlled from pa_processinstance. Instance A (2024-01)
 * waits on its fetch and is put on hold from the list (after the confirm): when the fetch reports success the end
 * node does not run; un-pending it runs the end node and A succeeds. Un-pending the finished instance B (2024-02) is
 * refused by the validator, terminating it from its bill by the form. Instance C, whose fetch task still runs at the
 * other application, is terminated from the list: stopping, then failed once its fetch reports back. A's bill shows
 * its operation log (pa_operatelog) and, for the fetch node, its node log (pa_nodelog).
 */
class ProcessInstanceListTest {

    @BeforeAll
    static void load() {
        Host.start(1L, 101L);
        Host.load("""
            {"metadata": {"pa_t241": {"type": "bill", "fields": {"org": "basedata:bos_org", "amount": "decimal"}},
                          "pa_t241_d": {"type": "bill", "fields": {"org": "basedata:bos_org", "amount": "decimal"}}},
             "data": {
              "bos_user": [{"id": 1, "number": "U1", "name": "管理员"}],
              "bos_org": [{"id": 101, "number": "O1", "name": "组织一", "enable": "1"}],
              "bd_periodtype": [{"id": 1, "number": "M", "name": "月"}],
              "bd_period": [{"id": 202401, "number": "202401", "name": "2024-01", "periodtype": 1},
                            {"id": 202402, "number": "202402", "name": "2024-02", "periodtype": 1}],
              "pa_anasystemsetting": [{"id": 5, "number": "S1", "name": "体系", "enable": "1"}],
              "pa_dimension": [{"id": 11, "number": "org", "name": "组织", "dimensiontype": "1", "dimensionsource": "bos_org"},
                               {"id": 12, "number": "period", "name": "期间", "dimensiontype": "1", "dimensionsource": "bd_period"}],
              "pa_analysismodel": [{"id": 7, "number": "M1", "name": "模型", "analysis_system": 5, "tablenumber": "t241", "enable": "1",
                 "periodtype": 1, "dimension_entry": [{"dimension": 11, "necessity_dim": "0"}, {"dimension": 12, "necessity_dim": "1"}]}],
              "pa_taskarrangement": [{"id": 91, "number": "F1", "name": "月结", "anasystem": 5, "periodtype": 1, "creator": 1,
                 "processmanager": [1], "status": "C", "enable": "1", "nodedatainfo_tag": "n1>n2>n3",
                 "nodeentryentity": [{"nodeid": "n1", "nodetype": "node-start", "nodename": "开始"},
                    {"nodeid": "n2", "nodetype": "node-fetch-data", "nodename": "取数", "anamodel": 7, "fetchdataorg": [101]},
                    {"nodeid": "n3", "nodetype": "node-end", "nodename": "结束"}],
                 "relationentryentity": [{"relationid": "l1", "sourcenodeid": "n1", "targetnodeid": "n2"},
                    {"relationid": "l2", "sourcenodeid": "n2", "targetnodeid": "n3"}]}]}}
            """);
    }

    @Test
    void instancesArePutOnHoldResumedAndTerminated() throws InterruptedException {
        long a = start(202401L);
        long b = start(202402L);
        fetched(b);
        // B runs to the end first, so it is the finished instance refused below.
        ProcessExecuteFormTest.waitFor(() -> "2".equals(state(b)));

        // A is put on hold from the list once the user confirms; its fetch ends, but the end node waits
        ListView list = Forms.openList("pa_processinstance");
        Forms.selectListRows(list, a);
        Host.invokeOperation(list, "pending");
        Host.answerConfirm(list, MessageBoxResult.Yes);
        // Pending takes effect only after the confirm is answered Yes.
        assertEquals("4", state(a));
        fetched(a);
        assertEquals(Map.of("n1", "2", "n2", "2"), ProcessExecuteFormTest.nodeStates(a));
        // A's fetch finished, but no n3 log exists and the state is still "4": the end node waits
        // for un-pending.
        assertEquals("4", state(a));

        // the finished B is not on hold: un-pending it is refused; A's un-pending runs the end node
        Forms.selectListRows(list, b);
        assertEquals("所选的任务流实例不是暂挂的实例，请重新选择。", Host.invokeOperation(list, "cancel_pending").getAllMessage());
        Forms.selectListRows(list, a);
        Host.invokeOperation(list, "cancel_pending");
        assertEquals(List.of("暂挂成功。", "取消暂挂成功。"), list.getMessages("success"));
        assertEquals("2 100%", state(a) + " " + Host.query("pa_processinstance", "progress", new QFilter("id", "=", a)).get(0).getString("progress"));
        assertEquals(Map.of("n1", "2", "n2", "2", "n3", "2"), ProcessExecuteFormTest.nodeStates(a));

        // B's bill refuses to terminate a finished instance
        BaseView bill = list.showBill(b);
        Host.invokeOperation(bill, "terminate");
        assertEquals(List.of("所选的任务流实例不是“执行中/待执行/暂挂/终止中”的实例，请重新选择。"), bill.getMessages("tip"));

        // C's fetch task still runs at the fetch application: terminated, C is stopping, and fails when the fetch ends
        long c = start(202402L);
        DynamicObject fetch = await(c);
        // Records C's fetch task as still running (execstatus "2") before C is terminated.
        Host.load("{\"data\": {\"faf_taskmanagement\": [{\"requestid\": " + fetch.getLong("requestid") + ", \"execstatus\": \"2\"}]}}");
        // The list was opened before C existed; the refresh lets C be selected.
        Host.invokeOperation(list, "refresh");
        Forms.selectListRows(list, c);
        Host.invokeOperation(list, "terminate");
        Host.answerConfirm(list, MessageBoxResult.Yes);
        // Success messages accumulate on the list across operations, hence all three.
        assertEquals(List.of("暂挂成功。", "取消暂挂成功。", "已开始终止任务流实例。"), list.getMessages("success"));
        assertEquals("5", state(c));
        fetched(c);
        assertEquals("3", state(c));
        assertEquals(Map.of("n1", "2", "n2", "2"), ProcessExecuteFormTest.nodeStates(c));

        // A's bill: its operation log, and the fetch node's log when the node is clicked in the flow
        bill = list.showBill(a);
        Forms.click(bill, "operationlog");
        List<String> ops = Forms.lastShown(bill).getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getString("operation") + " " + r.getString("remark")).toList();
        // A's log holds the manual start plus two entries with empty remarks.
        assertEquals(List.of("1 手工执行", "2 ", "3 "), ops);
        // The data value is itself a JSON string, hence the double escaping. Focusing node n2
        // shows its node log.
        Forms.customEvent(bill, "customcontrolap", "", "[{\"code\": \"focus\", \"data\": \"{\\\"focusType\\\": \\\"node\\\", \\\"nodeId\\\": \\\"n2\\\"}\"}]");
        BaseView node = Forms.lastShown(bill);
        assertEquals("n2 2 100%", node.getModel().getValue("nodeid") + " " + node.getModel().getValue("executestate") + " " + node.getModel().getValue("progress"));
        // Sorted because the query sets no order. C has the manual start and one entry of
        // operation 4.
        assertEquals(List.of("1 手工执行", "4 "), Host.query("pa_operationlog", "operation, remark", new QFilter("instance", "=", c)).stream()
                .map(r -> r.getString("operation") + " " + r.getString("remark")).sorted().toList());
    }

    /** The flow is started for a period through the service, as another application starts it. */
    private static long start(long period) {
        // The service's data is the new instance id.
        return (Long) ((ServiceResult<?>) Host.call("fi", "pa", "PATaskArrangeService", "executeProcess", "F1", period, true, null)).getData();
    }

    /** The fetch application reports the instance's fetch done. */
    private static void fetched(long instance) throws InterruptedException {
        DynamicObject fetch = await(instance);
        Host.call("fi", "pa", "PATaskArrangeService", "taskSuccess", fetch.getLong("id"), fetch.getLong("requestid"), null);
    }

    private static DynamicObject await(long instance) throws InterruptedException {
        // requestid > 0 matches the fetch node's log only after it has handed its request on.
        QFilter filter = new QFilter("instance", "=", instance).and("nodeid", "=", "n2").and("requestid", ">", 0L);
        ProcessExecuteFormTest.waitFor(() -> !Host.query("pa_nodelog", "id", filter).isEmpty());
        return Host.query("pa_nodelog", "id, requestid", filter).get(0);
    }

    private static String state(long instance) {
        return Host.query("pa_processinstance", "executestate", new QFilter("id", "=", instance)).get(0).getString("executestate");
    }
}
