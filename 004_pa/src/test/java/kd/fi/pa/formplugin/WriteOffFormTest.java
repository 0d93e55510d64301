/*
 * Loads, once for both tests, an analysis model whose orgs 101 and 102 each hold a 10.00 summary
 * row and a matching detail row for depts D0 and E0, plus two share rules and the business rules
 * that run them. Each test runs allocations through AllocatedModel.run and then writes them off,
 * checking the reversal detail rows, the write-off marks and the restored summary amounts with the
 * amounts helper. Job 13 writes off all of org 101's runs from the reversal form. Job 14 writes
 * off one rule's run of org 102 from its execution log. The two tests work on different orgs, so
 * one test's runs never show up in the other's org filter.
 */
package kd.fi.pa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.host.Forms;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Allocation runs (rules loaded as data, run through TaskExecuteEngineService) written off: org 101 in bulk (job 13),
 * org 102 one rule's run (job 14). Rule 41 sends all of D0's 10.00 to D1/D3/D2 (3.33/3.34/3.33), rule 42 half of
 * E0's 10.00 to E1/E3/E2 (1.67/1.67/1.66).
 */
class WriteOffFormTest {

    /**
     * Matches the id of the single loaded bd_period and the period of every loaded row; amounts
     * always filters on it.
     */
    private static final long PERIOD = 202401L;

    @BeforeAll
    static void load() {
        Host.start(1L, 101L);
        StringBuilder sums = new StringBuilder();
        StringBuilder details = new StringBuilder();
        // Ids are pre-incremented, so the summaries get 9001 (101/D0), 9002 (101/E0), 9003
        // (102/D0) and 9004 (102/E0). Each detail gets id+100 (9101..9104) and a summaryid
        // pointing back at its summary.
        int id = 9000;
        for (int org = 101; org <= 102; org++) {
            for (String dept : new String[]{"D0", "E0"}) {
                id++;
                // The only %d is the row id, filled in per table below; org and dept are
                // concatenated in directly, and the fragment is left open for the fields that
                // differ per table.
                String row = "{\"id\": %d, \"org\": " + org + ", \"period\": 202401, \"account\": 601, \"dept\": \"" + dept + "\", \"amount\": 10.00,"
                        + " \"datastatus\": 0, \"del\": 0, \"offstatus\": 0, \"situationtype\": 0, ";
                // A comma goes only between entries, so the builders become the bodies of the JSON
                // arrays below. Summaries carry collectstatus 1 and operationstatus 0; details
                // carry the opposite.
                sums.append(sums.length() == 0 ? "" : ",").append(row.formatted(id)).append("\"collectstatus\": 1, \"operationstatus\": 0}");
                details.append(details.length() == 0 ? "" : ",").append(row.formatted(id + 100))
                        .append("\"summaryid\": ").append(id).append(", \"collectstatus\": 0, \"operationstatus\": 1}");
            }
        }
        // The placeholders are filled in order: the shared field list twice (one per table's
        // metadata), share rules 31 and 32, business rules 41 and 42, then the summary and detail
        // rows. Each org gets its own open period-lock row for model 7.
        Host.load("""
            {"metadata": {
              "pa_t401": {"type": "bill", "fields": {%s}},
              "pa_t401_d": {"type": "bill", "fields": {%s, "summaryid": "long", "sourceformid": "text", "sourcebillid": "long",
                            "execlogid": "long", "subexeclogid": "long", "execparentbillid": "long", "createstamp": "long"}}},
             "data": {
              "bos_org": [{"id": 101, "number": "O1", "name": "组织一"}, {"id": 102, "number": "O2", "name": "组织二"}],
              "bd_periodtype": [{"id": 1, "number": "M", "name": "月"}],
              "bd_period": [{"id": 202401, "number": "202401", "name": "2024年1期", "periodtype": 1, "periodyear": 2024, "periodnumber": 1,
                             "begindate": "2024-01-01", "enddate": "2024-01-31"}],
              "bd_accountview": [{"id": 601, "number": "6601", "name": "费用", "pltype": "1"}],
              "bos_entityobject": [{"id": "bos_org", "number": "bos_org", "pkfieldtype": 1}, {"id": "bd_period", "number": "bd_period", "pkfieldtype": 1},
                                   {"id": "bd_accountview", "number": "bd_accountview", "pkfieldtype": 1}],
              "pa_anasystemsetting": [{"id": 5, "number": "S1", "name": "体系", "enable": "1"}],
              "pa_dimension": [{"id": 11, "number": "org", "name": "组织", "dimensiontype": "1", "dimensionsource": "bos_org"},
                               {"id": 12, "number": "period", "name": "期间", "dimensiontype": "4", "dimensionsource": "bd_period"},
                               {"id": 13, "number": "account", "name": "科目", "dimensiontype": "1", "dimensionsource": "bd_accountview"},
                               {"id": 14, "number": "dept", "name": "部门", "dimensiontype": "3"}],
              "pa_measure": [{"id": 21, "number": "amount", "name": "金额", "measuretype": "1", "precision": 2}],
              "pa_analysismodel": [{"id": 7, "number": "M1", "name": "模型", "analysis_system": 5, "tablenumber": "t401", "enable": "1", "version": "1",
                 "dimension_entry": [{"dimension": 11, "necessity_dim": "0"}, {"dimension": 12, "necessity_dim": "1"},
                                     {"dimension": 13, "necessity_dim": "2", "field_number_tag": "number"}, {"dimension": 14}],
                 "measure_entry": [{"measure": 21}]}],
              "pa_accperiodlock": [{"id": 301, "analysissystem": 5, "analysismodel": 7, "choseorg": 101, "period": 202401, "isopen": "1"},
                                   {"id": 302, "analysissystem": 5, "analysismodel": 7, "choseorg": 102, "period": 202401, "isopen": "1"}],
              "pa_sharerulenew": [%s, %s],
              "pa_businessrule": [%s, %s],
              "pa_t401": [%s],
              "pa_t401_d": [%s]}}
            """.formatted(AllocatedModel.TABLE, AllocatedModel.TABLE, shareRule(31, "D", 100, "A"), shareRule(32, "E", 50, "C"),
                businessRule(41, 31), businessRule(42, 32), sums, details));
    }

    /**
     * %1$d reuses the id for number and name, and %4$s reuses the dept for the three receivers
     * dept+1, dept+3 and dept+2 (33.33, 33.34 and 33.33). For example, shareRule(32, "E", 50, "C")
     * sends 50 from E0 to E1/E3/E2. Each subvalue_tag is JSON text inside a JSON string, hence the
     * doubly escaped quotes.
     */
    private static String shareRule(int id, String dept, int rate, String tail) {
        return ("{\"id\": %d, \"number\": \"SR%1$d\", \"name\": \"分摊%1$d\", \"analysismodel\": 7, \"analysissystem\": 5, \"status\": \"C\", \"enable\": \"1\","
                + " \"mulbasedatafield\": [21], \"sendratetype\": \"A\", \"sendrate\": %d, \"receiverule\": \"C\", \"taildifferencetype\": \"%s\","
                + " \"multiorgshare\": \"0\", \"negativesharefactortype\": \"1\", \"zerosharefactortype\": \"1\","
                + " \"sendentryentity\": [{\"senddimension\": 14, \"combofield\": \"A\", \"senddimtype\": \"3\", \"dimensionvalue\": \"%s0\"}],"
                + " \"receiveentryentity\": [{\"receivedimension\": 14, \"receivedimtype\": \"3\"}],"
                + " \"savesubflexdata\": [{\"subvalue_tag\": \"{\\\"dept_0\\\": \\\"%4$s1\\\", \\\"sharerate_1\\\": 33.33}\"},"
                + " {\"subvalue_tag\": \"{\\\"dept_0\\\": \\\"%4$s3\\\", \\\"sharerate_1\\\": 33.34}\"},"
                + " {\"subvalue_tag\": \"{\\\"dept_0\\\": \\\"%4$s2\\\", \\\"sharerate_1\\\": 33.33}\"}]}").formatted(id, rate, tail, dept);
    }

    /**
     * A one-step rule for period 202401 only, whose step card points at the share rule through
     * cardsharemodel.
     */
    private static String businessRule(int id, int shareRule) {
        return ("{\"id\": %d, \"number\": \"BR%1$d\", \"name\": \"规则%1$d\", \"analysismodel\": 7, \"analysissystem\": 5, \"status\": \"C\", \"enable\": \"1\","
                + " \"startperiod\": 202401, \"endperiod\": 202401, \"stepentry\": [{\"cardhandletype\": \"B\", \"cardstepname\": \"分摊\", \"cardsharemodel\": %d}]}")
                .formatted(id, shareRule);
    }

    /** Amounts per dept of the org's rows in the period, at the measure's precision. */
    private static Map<String, BigDecimal> amounts(String entity, long org, QFilter... filters) {
        Map<String, BigDecimal> amounts = new HashMap<>();
        // Every query is limited to the org and PERIOD; the extra filters narrow it further.
        QFilter filter = new QFilter("org", "=", org).and("period", "=", PERIOD);
        for (QFilter f : filters) {
            filter.and(f);
        }
        for (DynamicObject row : QueryServiceHelper.query(entity, "dept,amount", filter.toArray())) {
            // Several rows of one dept (the loaded row and allocation rows) are summed.
            // setScale(2) makes results compare equal to literals such as "10.00", because
            // BigDecimal.equals also compares scale.
            amounts.merge(row.getString("dept"), row.getBigDecimal("amount").setScale(2), BigDecimal::add);
        }
        return amounts;
    }

    /** The view's last message as "type: text" (also used by PeriodManagementListTest). */
    static String lastMessage(BaseView view) {
        // The view must hold at least one message, or get(-1) throws.
        List<?> messages = view.getMessages();
        return String.valueOf(messages.get(messages.size() - 1));
    }

    /** Job 13: the reversal form writes off both runs of org 101 in the period; an empty org is asked for first. */
    @Test
    void job13BulkReversalRestoresThePeriod() throws InterruptedException {
        // After both runs, D0 has sent all 10.00 and E0 half of its 10.00, as the next asserts
        // show.
        AllocatedModel.run(101L, PERIOD, 41L);
        AllocatedModel.run(101L, PERIOD, 42L);
        Map<String, BigDecimal> before = amounts("pa_t401", 101L);
        assertEquals(new BigDecimal("0.00"), before.get("D0"));
        assertEquals(new BigDecimal("5.00"), before.get("E0"));

        // System, model and period are set, but the org is not, so the first writeoff only raises
        // the tip.
        BaseView off = Host.openForm("pa_reversalexecute");
        Host.setValue(off, "analysis_system", 5L);
        Host.setValue(off, "analysis_model", 7L);
        Host.setValue(off, "startperiod", PERIOD);
        // the org is left empty: the form asks for it
        Host.invokeOperation(off, "writeoff");
        assertEquals("tip: 请填写组织。", lastMessage(off));
        Host.setValue(off, "org_field", 101L);
        Host.invokeOperation(off, "writeoff");
        // Confirming starts the write-off. The loop then polls the progress bar every 100 ms,
        // about 30 s at most, until it stops running.
        Host.answerConfirm(off, MessageBoxResult.Yes);
        ProgressBar bar = off.getControl("progressbarap");
        for (int i = 0; i < 300 && bar.isRunning(); i++) {
            Thread.sleep(100);
            bar.poll();
        }
        assertEquals("执行成功：组织一，2024年1期", off.getModel().getValue("executioninfo"));

        // the 1+3 rows of each run are reversed by datastatus-4 rows, each pointing at its source in pa_offexecdetail
        long logId = QueryServiceHelper.queryOne("pa_executionlog", "id", new QFilter("execution_mode", "=", "1").and("org_field", "=", 101L).toArray()).getLong("id");
        // Reversal rows undo each run: the senders get back what they sent (D0 +10.00, E0 +5.00)
        // and each receiver's share is negated.
        Map<String, BigDecimal> reversed = amounts("pa_t401_d", 101L, new QFilter("datastatus", "=", 4L), new QFilter("execlogid", "=", logId));
        assertEquals(Map.of("D0", new BigDecimal("10.00"), "D1", new BigDecimal("-3.33"), "D2", new BigDecimal("-3.33"), "D3", new BigDecimal("-3.34"),
                "E0", new BigDecimal("5.00"), "E1", new BigDecimal("-1.67"), "E2", new BigDecimal("-1.66"), "E3", new BigDecimal("-1.67")), reversed);
        // 8 = (1 sender + 3 receivers) × 2 runs, with each reversed row marked offstatus 1 and
        // given one pa_offexecdetail record.
        assertEquals(8, QueryServiceHelper.query("pa_t401_d", "id", new QFilter("org", "=", 101L).and("offstatus", "=", 1L).toArray()).size());
        assertEquals(8, QueryServiceHelper.query("pa_offexecdetail", "id", new QFilter("execution_logpk", "=", logId).toArray()).size());
        // the summaries are back to the loaded 10.00 and the receivers to 0
        Map<String, BigDecimal> after = amounts("pa_t401", 101L);
        // The summaries add up to the loaded amounts again, since every allocation row now has a
        // reversal row.
        assertEquals(new BigDecimal("10.00"), after.get("D0"));
        assertEquals(new BigDecimal("10.00"), after.get("E0"));
        for (String dept : new String[]{"D1", "D2", "D3", "E1", "E2", "E3"}) {
            assertEquals(new BigDecimal("0.00"), after.get(dept), dept);
        }
        // org 102 was not touched
        assertEquals(Map.of("D0", new BigDecimal("10.00"), "E0", new BigDecimal("10.00")), amounts("pa_t401", 102L));
    }

    /** Job 14: one run is opened from the execution-log list and its rule row written off; a second write-off is refused. */
    @Test
    void job14OneRuleRunIsWrittenOffFromItsLog() throws InterruptedException {
        // The log ids tell the runs apart: logD for rule 41, logE for rule 42.
        long logD = AllocatedModel.run(102L, PERIOD, 41L).getId();
        long logE = AllocatedModel.run(102L, PERIOD, 42L).getId();

        ListView list = Forms.openList("pa_executionlog");
        Forms.search(list, Map.of("analysis_system.id", List.of(5L), "analysis_model.id", List.of(7L)));
        Forms.selectListRows(list, logD, logE);
        // Both logs are selected, but only logD's bill is opened, and its single entry row is rule
        // 41.
        BaseView bill = list.showBill(logD);
        assertEquals(1, bill.getModel().getEntryRowCount("entryentity"));
        assertEquals(41L, ((DynamicObject) bill.getModel().getValue("entry_businessrule", 0)).getLong("id"));
        ((EntryGrid) bill.getControl("entryentity")).selectRows(0);
        Host.invokeOperation(bill, "writeoff");
        Host.answerConfirm(bill, MessageBoxResult.Yes);
        // The write-off runs in the background; only its submission is reported here.
        assertEquals("success: 提交成功，可在执行日志列表查询执行情况。", lastMessage(bill));
        DynamicObject offLog = null;
        // Polls every 100 ms, about 30 s at most, while no write-off log exists yet or its status
        // is still "0" or "1", then expects status "2".
        for (int i = 0; i < 300 && (offLog == null || "1".equals(offLog.getString("execution_status")) || "0".equals(offLog.getString("execution_status"))); i++) {
            Thread.sleep(100);
            offLog = QueryServiceHelper.queryOne("pa_executionlog", "id,execution_status", new QFilter("execution_mode", "=", "1").and("org_field", "=", 102L).toArray());
        }
        assertNotNull(offLog);
        assertEquals("2", offLog.getString("execution_status"));

        // only rule 41's rows are reversed; rule 42's run stands
        Map<String, BigDecimal> reversed = amounts("pa_t401_d", 102L, new QFilter("execlogid", "=", offLog.getLong("id")));
        // Only rule 41's rows are reversed: D0 +10.00 and each D receiver negated.
        assertEquals(Map.of("D0", new BigDecimal("10.00"), "D1", new BigDecimal("-3.33"), "D2", new BigDecimal("-3.33"), "D3", new BigDecimal("-3.34")), reversed);
        // None of the rows from rule 42's run carries a write-off mark.
        assertEquals(0, QueryServiceHelper.query("pa_t401_d", "id", new QFilter("execlogid", "=", logE).and("offstatus", "=", 1L).toArray()).size());
        Map<String, BigDecimal> sums = amounts("pa_t401", 102L);
        assertEquals(new BigDecimal("10.00"), sums.get("D0"));
        assertEquals(new BigDecimal("0.00"), sums.get("D1"));
        // E0 keeps its 5.00 and E1 its 1.67, because rule 42's run is still in effect.
        assertEquals(new BigDecimal("5.00"), sums.get("E0"));
        assertEquals(new BigDecimal("1.67"), sums.get("E1"));

        // opened again, the row shows as written off (marked after the run's status), and writing it off again is refused
        for (int i = 0; i < 300 && !"4".equals(QueryServiceHelper.queryOne("pa_executionlog", "entryentity.entry_writeoffstatus s",
                new QFilter("id", "=", logD).toArray()).getString("s")); i++) {
            Thread.sleep(100);
        }
        // The bill is opened again only after the wait above, so the reloaded entry shows
        // write-off status "4".
        BaseView again = list.showBill(logD);
        assertEquals("4", again.getModel().getValue("entry_writeoffstatus", 0));
        ((EntryGrid) again.getControl("entryentity")).selectRows(0);
        Host.invokeOperation(again, "writeoff");
        // The repeat is refused with a tip before any confirmation is asked.
        assertEquals("tip: 当前行数据已冲销，无需重复处理。", lastMessage(again));
    }
}
