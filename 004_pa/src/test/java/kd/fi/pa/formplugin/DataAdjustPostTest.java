package kd.fi.pa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Forms;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

/**
 * Job 3: audited adjustment bills are posted from the adjustment list (op dataadjust) and by the schedule task
 * PAAdjustScheduleTask, through ExecuteEngineService, PaExecutor and AdjustAction: each before row is reversed and each
 * after row added in pa_t031_d, the summaries in pa_t031 follow, the bill takes effect (adjuststatus 2) and the run is
 * logged. A bill made, submitted and audited on its form is posted from the list; one that is only submitted is refused.
 */
class DataAdjustPostTest {

    /**
     * The same field set is used for the summary table pa_t031 and the detail table pa_t031_d; the
     * detail table adds the link and log columns.
     */
    private static final String TABLE = AllocatedModel.TABLE_NO_ACCOUNT;

    @BeforeAll
    static void load() {
        Host.start(1L, 101L);
        // Arguments fill the %s slots in order: the two field sets, three summary rows, three
        // detail rows, bills 2 and 3, then their before cards and their after cards. Each card()
        // returns several comma-joined rows, so one slot can hold a whole card.
        Host.load("""
            {"metadata": {"pa_t031": {"type": "bill", "fields": {%s}},
                          "pa_t031_d": {"type": "bill", "fields": {%s, "summaryid": "long", "execlogid": "long", "subexeclogid": "long",
                                        "execparentbillid": "long", "createstamp": "long"}}},
             "data": {
              "bos_org": [{"id": 101, "number": "O1", "name": "组织一"}],
              "bd_periodtype": [{"id": 1, "number": "M", "name": "月"}],
              "bd_period": [{"id": 202401, "number": "202401", "name": "202401", "periodtype": 1, "periodyear": 2024, "periodnumber": 1,
                             "begindate": "2024-01-01", "enddate": "2024-01-31"}],
              "bos_entityobject": [{"id": "bos_org", "number": "bos_org", "pkfieldtype": 1}, {"id": "bd_period", "number": "bd_period", "pkfieldtype": 1}],
              "pa_anasystemsetting": [{"id": 5, "number": "S1", "name": "体系", "enable": "1"}],
              "pa_dimension": [{"id": 11, "number": "org", "name": "组织", "dimensiontype": "1", "dimensionsource": "bos_org"},
                               {"id": 12, "number": "period", "name": "期间", "dimensiontype": "1", "dimensionsource": "bd_period"},
                               {"id": 14, "number": "dept", "name": "部门", "dimensiontype": "3"}],
              "pa_measure": [{"id": 21, "number": "amount", "name": "金额", "measuretype": "1", "precision": 2, "measure": 21}],
              "pa_analysismodel": [{"id": 7, "number": "M1", "name": "模型", "analysis_system": 5, "tablenumber": "t031", "enable": "1",
                 "version": "1", "periodtype": 1, "measure_entry": [{"measure": 21}],
                 "dimension_entry": [{"dimension": 11, "necessity_dim": "0"}, {"dimension": 12, "necessity_dim": "1"}, {"dimension": 14}]}],
              "pa_accperiodlock": [{"id": 301, "analysissystem": 5, "analysismodel": 7, "choseorg": 101, "period": 202401, "isopen": "1"}],
              "pa_t031": [%s, %s, %s],
              "pa_t031_d": [%s, %s, %s],
              "pa_dataadjust": [%s, %s],
              "pa_dataadjust_before": [%s, %s],
              "pa_dataadjust_after": [%s, %s]}}
            """.formatted(TABLE, TABLE, row(9001, "D1", 3, null), row(9002, "D3", 4, null), row(9003, "D2", 5, null),
                row(9101, "D1", 3, 9001), row(9102, "D3", 4, 9002), row(9103, "D2", 5, 9003),
                bill(2, "E"), bill(3, "B"), card(2, "_b", 9002, "D3", 4), card(3, "_b", 9001, "D1", 3),
                card(2, "_p", 0, "D4", 4), card(3, "_p", 0, "D2", 3)));
    }

    /** A summary row of the model table, or a detail row of it when it names its summary. */
    private static String row(long id, String dept, int amount, Integer summaryId) {
        // A summary row has collectstatus 1, operationstatus 0 and no summaryid; a detail row has
        // collectstatus 0, operationstatus 1 and points at its summary. Each detail row here
        // carries its summary's amount.
        return ("{\"id\": %d, \"org\": 101, \"period\": 202401, \"dept\": \"%s\", \"amount\": %d, \"collectstatus\": %d, \"datastatus\": 0, \"del\": 0,"
                + " \"offstatus\": 0, \"operationstatus\": %d, \"situationtype\": 0%s}").formatted(id, dept, amount, summaryId == null ? 1 : 0,
                summaryId == null ? 0 : 1, summaryId == null ? "" : ", \"summaryid\": " + summaryId);
    }

    /** An adjustment bill with one card, as the audit op leaves it (billstatus E) waiting to be posted (adjuststatus 1, a new bill's). */
    private static String bill(int id, String status) {
        // The card's entry id is 80 + bill id; bill 2's card is 82, which is the source posted(2L,
        // 82L) checks.
        return ("{\"id\": %d, \"billno\": \"TZ-%d\", \"billstatus\": \"%s\", \"analysissystem\": 5, \"analysismodel\": 7,"
                + " \"createorg\": 101, \"periodbasetype\": \"bd_period\", \"period\": 202401, \"createtime\": \"2024-01-05 10:00:00\","
                + " \"auditdate\": \"2024-01-06 10:00:00\", \"summaryentry\": [{\"id\": %d, \"adjtitle\": \"卡片\", \"adjtype\": \"0\"}]}")
                .formatted(id, id, status, 80 + id);
    }

    /** The field rows PADataAdjustSaveOp writes for one before (_b, with the summary row it came from) or after (_p) row of a card. */
    private static String card(int bill, String suffix, long originId, String dept, int amount) {
        // The row id is 700 + bill * 10, plus 1 for before or 2 for after; bill 2 gives 721 and
        // 722.
        long detail = 700 + bill * 10 + ("_b".equals(suffix) ? 1 : 2);
        // The doubled %%s survive this first formatted() as %s, so each field row is filled by the
        // second one.
        String field = "{\"billid\": %d, \"entryid\": %d, \"detailid\": %d, \"seq\": 1, \"fieldkey\": \"%%s\", \"fieldtype\": \"%%s\", \"fieldvalue\": \"%%s\"}"
                .formatted(bill, 80 + bill, detail);
        String rows = String.join(", ", field.formatted("org" + suffix, "DynamicObject:Long", "101"),
                field.formatted("period" + suffix, "DynamicObject:Long", "202401"), field.formatted("dept" + suffix, "String", dept),
                field.formatted("amount" + suffix, "BigDecimal", amount + ".00"));
        // Only a before row names its origin summary row; an after row, passed 0, gets no originid
        // field.
        return originId == 0 ? rows : rows + ", " + field.formatted("originid", "Long", originId);
    }

    /** Amounts per dept of the rows of a model table that match the filters. */
    private static Map<String, BigDecimal> amounts(String entity, QFilter... filters) {
        Map<String, BigDecimal> amounts = new HashMap<>();
        for (DynamicObject row : Host.query(entity, "dept, amount", filters)) {
            // Scale 2 makes amounts equal the expected "x.00" values, since BigDecimal.equals
            // compares scale. This throws if an amount has more than two decimals.
            amounts.merge(row.getString("dept"), row.getBigDecimal("amount").setScale(2), BigDecimal::add);
        }
        return amounts;
    }

    /**
     * The detail rows an adjustment run wrote for one bill (datastatus and dept to amount), after checking its logs: adjust mode, success, the
     * bill, and one pa_adexecdetail row per detail row, all with the bill's card as their source.
     */
    private static Map<String, BigDecimal> posted(long billId, Object cardId) {
        // get(0) fails the test when the bill has no pa_adexeclog row.
        DynamicObject adLog = Host.query("pa_adexeclog", "id, execution_logpk, execution_status", new QFilter("ad_pk", "=", billId)).get(0);
        assertEquals("2", adLog.getString("execution_status"));
        DynamicObject log = Host.query("pa_executionlog", "execution_mode, execution_status, adjustentry.adjustid as adjustid",
                new QFilter("id", "=", adLog.getLong("execution_logpk"))).get(0);
        // Mode, status and bill id are joined into one string; for bill 2 this expects "222".
        assertEquals("22" + billId, log.getString("execution_mode") + log.getString("execution_status") + log.getLong("adjustid"));
        Set<String> details = new HashSet<>();
        for (DynamicObject detail : Host.query("pa_adexecdetail", "execution_logpk, source_pk, target_pk", new QFilter("ad_execution_logpk", "=", adLog.getLong("id")))) {
            details.add(detail.getLong("execution_logpk") + "/" + detail.getLong("source_pk") + "/" + detail.getLong("target_pk"));
        }
        Map<String, BigDecimal> rows = new HashMap<>();
        Set<String> targets = new HashSet<>();
        // Only the detail rows written by this run match, through subexeclogid.
        for (DynamicObject row : Host.query("pa_t031_d", "id, datastatus, dept, amount", new QFilter("subexeclogid", "=", adLog.getLong("id")))) {
            // The key is datastatus then dept, e.g. "-3D1" for a reversed D1 row. Two rows with
            // the same key would keep only the last.
            rows.put(row.getLong("datastatus") + row.getString("dept"), row.getBigDecimal("amount").setScale(2));
            // Each written row must have exactly one pa_adexecdetail row: the run's log, the card
            // as its source and the row as its target.
            targets.add(adLog.getLong("execution_logpk") + "/" + cardId + "/" + row.getLong("id"));
        }
        assertEquals(targets, details);
        return rows;
    }

    private static String adjustStatus(long billId) {
        return Host.query("pa_dataadjust", "adjuststatus", new QFilter("id", "=", billId)).get(0).getString("adjuststatus");
    }

    /**
     * The user makes bill TZ-1 on the form of the filtered list: one card, D1's summary row picked as its before row and copied to
     * an after row moved to D2; saved, submitted (told of the other bills waiting in the period, goes on) and audited.
     */
    private static BaseView formBill(ListView list) {
        BaseView bill = list.showBill(null);
        Host.setValue(bill, "createorg", 101L);
        Host.setValue(bill, "period", 202401L);
        Host.setValue(bill, "billno", "TZ-1");
        Forms.click(bill, "addentrylable1");
        BaseView card = Forms.lastShown(bill);
        Forms.setValue(card, "adjtitle", "卡片");
        Forms.setValue(card, "adjtype", "0");
        Forms.click(card, "btnok");
        Forms.itemClick(bill, "advcontoolbarap2", "advselbefore");
        // This picks summary row 9001, D1 with 3, as the before row.
        Forms.pick((ListView) Forms.lastShown(bill), 9001L);
        ((EntryGrid) bill.getControl("beforeadjustentry")).selectRows(new int[]{0}, 0);
        Forms.itemClick(bill, "advcontoolbarap2", "advcopbefore");
        Forms.setValue(bill, "dept_p", "D2", 0);
        assertTrue(Host.invokeOperation(bill, "save").isSuccess(), bill.getMessages().toString());
        Host.invokeOperation(bill, "submit");
        // The confirm is about bills 2 and 3, still waiting in the period; Yes lets the submit go
        // on.
        Host.answerConfirm(bill, MessageBoxResult.Yes);
        assertTrue(Host.invokeOperation(bill, "audit").isSuccess(), bill.getMessages().toString());
        return bill;
    }

    @Test
    void auditedBillsArePostedFromTheListAndByTheScheduleTask() throws ReflectiveOperationException {
        ListView list = Forms.openList("pa_dataadjust");
        Forms.search(list, Map.of("analysissystem.id", List.of(5L), "analysismodel.id", List.of(7L)));
        BaseView bill = formBill(list);
        long id = (Long) bill.getModel().getValue("id");
        // After the audit the bill is not posted yet, so adjuststatus stays at 1.
        assertEquals("1", adjustStatus(id));
        // a bill that is only submitted is refused, and nothing is posted
        Forms.selectListRows(list, 3L);
        Forms.invokeOperation(list, "dataadjust");
        assertEquals(List.of("仅单据状态为审核通过后可调整，选择的数据中存在非审核通过的数据。"), list.getMessages("tip"));
        assertEquals("1", adjustStatus(3L));

        // the form's bill moves D1's 3 to D2: -3 on D1 (datastatus -3, reversed) and +3 on D2 (datastatus 3, adjusted), logged as a successful run
        Host.invokeOperation(list, "refresh");
        Forms.selectListRows(list, id);
        Forms.invokeOperation(list, "dataadjust");
        assertEquals(List.of("执行成功的单据编号：TZ-1。"), list.getMessages("success"));
        assertEquals(List.of(), list.getMessages("error"));
        assertEquals("2", adjustStatus(id));
        // The source of the detail logs is the pk of the card saved by the form.
        assertEquals(Map.of("-3D1", new BigDecimal("-3.00"), "3D2", new BigDecimal("3.00")),
                posted(id, bill.getModel().getEntryEntity("summaryentry").get(0).getPkValue()));

        // the task posts the other audited bill of the open period: D3's 4 moves to D4, a new summary row
        Host.runTask("kd.fi.pa.formplugin.schedule.PAAdjustScheduleTask", Collections.emptyMap());
        assertEquals("2", adjustStatus(2L));
        // The task leaves bill 3 alone, because it is only submitted.
        assertEquals("1", adjustStatus(3L));
        // Bill 2 moves 4 from D3 to D4: reversed -4 on D3 and adjusted +4 on D4.
        assertEquals(Map.of("-3D3", new BigDecimal("-4.00"), "3D4", new BigDecimal("4.00")), posted(2L, 82L));
        // summaries: D1 3 - 3, D2 5 + 3, D3 4 - 4, D4 a new row of 4
        assertEquals(Map.of("D1", new BigDecimal("0.00"), "D2", new BigDecimal("8.00"), "D3", new BigDecimal("0.00"), "D4", new BigDecimal("4.00")),
                amounts("pa_t031", new QFilter("period", "=", 202401L)));
    }
}
