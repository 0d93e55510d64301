package kd.fi.pa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Forms;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * Job 1: the adjustment bill - a new bill from the list filtered on system and model, refused on save while it has no
 * card, a card added and renamed in the card dialog, before rows picked (and replaced, copied) from the model's collected
 * rows, saved, submitted (refused while a picked source row is gone), audited, then unaudited and deleted from the list.
 * A bill of two cards (the new-data one added while the other has focus) is saved, opened again, submitted, opened again,
 * taken back and edited (still marked changed after the cards are summed on another measure and the second card is loaded),
 * and deleted from its form; a cross-org bill is submitted with its receive org.
 * Also: the rule-execution form opens.
 */
class DataAdjustFormTest {

    /**
     * del, collectstatus and situationtype are columns of the model table, and row() fills them
     * for each source row.
     */
    private static final String TABLE = "{\"type\": \"bill\", \"fields\": {\"org\": \"basedata:bos_org\", \"period\": \"basedata:bd_period\", \"amount\": \"decimal\", \"qty\": \"decimal\","
            + " \"collectstatus\": \"integer\", \"situationtype\": \"integer\", \"del\": \"integer\"}}";

    @BeforeAll
    static void load() {
        Host.start(1L, 101L);
        // Period 202 is this month and 201 is the previous one. For org 101, lock 301 has isopen 1
        // on 202 and lock 302 has isopen 0 on 201.
        LocalDate month = LocalDate.now().withDayOfMonth(1);
        // Source rows 901, 902 and 905 are in period 202 and have del 0. 903 is in 201 and 904 has
        // del 1, so neither is offered for picking.
        Host.load("{\"metadata\": {\"pa_t006\": " + TABLE + ", \"pa_t006_d\": " + TABLE + "},"
                + "\"data\": {"
                + "\"bos_entityobject\": [{\"id\": 1, \"number\": \"bos_org\", \"pkfieldtype\": 1}, {\"id\": 2, \"number\": \"bd_period\", \"pkfieldtype\": 1}],"
                + "\"bos_org\": [{\"id\": 101, \"number\": \"O1\", \"name\": \"组织1\"}, {\"id\": 102, \"number\": \"O2\", \"name\": \"组织2\"}],"
                + "\"bd_periodtype\": [{\"id\": 1, \"number\": \"M\", \"name\": \"月\"}],"
                + "\"bd_period\": [" + period(201, month.minusMonths(1)) + ", " + period(202, month) + "],"
                + "\"pa_anasystemsetting\": [{\"id\": 5, \"number\": \"S1\", \"name\": \"体系\", \"enable\": \"1\"}],"
                + "\"pa_dimension\": [{\"id\": 11, \"number\": \"org\", \"name\": \"组织\", \"dimensiontype\": \"1\", \"dimensionsource\": 1},"
                + "                   {\"id\": 12, \"number\": \"period\", \"name\": \"期间\", \"dimensiontype\": \"1\", \"dimensionsource\": 2}],"
                + "\"pa_measure\": [{\"id\": 21, \"number\": \"amount\", \"name\": \"金额\", \"measuretype\": \"1\", \"precision\": 2},"
                + "                 {\"id\": 22, \"number\": \"qty\", \"name\": \"数量\", \"measuretype\": \"1\", \"precision\": 2}],"
                + "\"pa_analysismodel\": [{\"id\": 7, \"number\": \"M1\", \"name\": \"模型\", \"analysis_system\": 5, \"tablenumber\": \"t006\","
                + "   \"enable\": \"1\", \"version\": \"1\", \"periodtype\": 1,"
                + "   \"dimension_entry\": [{\"dimension\": 11, \"necessity_dim\": \"0\"}, {\"dimension\": 12, \"necessity_dim\": \"1\"}],"
                + "   \"measure_entry\": [{\"measure\": 21}, {\"measure\": 22}]}],"
                + "\"pa_t006\": [" + row(901, 101, 202, 100, 0) + ", " + row(902, 101, 202, 50, 0) + ", " + row(903, 101, 201, 70, 0) + ", "
                + row(904, 101, 202, 20, 1) + ", " + row(905, 101, 202, 30, 0) + "],"
                + "\"pa_accperiodlock\": [{\"id\": 301, \"analysissystem\": 5, \"analysismodel\": 7, \"choseorg\": 101, \"period\": 202, \"isopen\": \"1\"},"
                + "                       {\"id\": 302, \"analysissystem\": 5, \"analysismodel\": 7, \"choseorg\": 101, \"period\": 201, \"isopen\": \"0\"}]}}");
    }

    /**
     * qty is amount / 10 in integer division: 100 gives 10 and 50 gives 5. Summing the cards on
     * qty relies on this.
     */
    private static String row(int id, int org, int period, int amount, int del) {
        return "{\"id\": " + id + ", \"org\": " + org + ", \"period\": " + period + ", \"amount\": " + amount
                + ", \"qty\": " + amount / 10 + ", \"collectstatus\": 1, \"situationtype\": 0, \"del\": " + del + "}";
    }

    /**
     * Number and name are the year and month. enddate is the day before the next month begins, so
     * every month length comes out right.
     */
    private static String period(int id, LocalDate begin) {
        return "{\"id\": " + id + ", \"number\": \"" + begin.toString().substring(0, 7) + "\", \"name\": \"" + begin.toString().substring(0, 7)
                + "\", \"periodtype\": 1, \"periodyear\": " + begin.getYear() + ", \"periodnumber\": " + begin.getMonthValue()
                + ", \"begindate\": \"" + begin + "\", \"enddate\": \"" + begin.plusMonths(1).minusDays(1) + "\"}";
    }

    @Test
    void anAdjustmentBillIsFilledSavedSubmittedAuditedAndDeleted() {
        // The user filters the adjustment list on a system and model and presses "new": the list opens the bill with them.
        ListView list = Forms.openList("pa_dataadjust");
        Forms.search(list, Map.of("analysissystem.id", List.of(5L), "analysismodel.id", List.of(7L)));
        BaseView bill = list.showBill(null);
        // the plug-ins default system and model, the period's entity from the model and the measure summed on the cards
        assertEquals(7L, ((DynamicObject) bill.getModel().getValue("analysismodel")).getLong("id"));
        assertEquals("bd_period", bill.getModel().getValue("periodbasetype"));
        assertEquals("amount", bill.getModel().getValue("accuitems"));

        // picking the same system and model again changes nothing; org, period and number are the user's
        Host.setValue(bill, "analysissystem", 5L);
        Host.setValue(bill, "analysismodel", 7L);
        Host.setValue(bill, "createorg", 101L);
        Host.setValue(bill, "period", 202L);
        Host.setValue(bill, "billno", "TZ-F1");
        assertEquals(Collections.emptyList(), bill.getMessages());
        // saved before any card is added: the save validator refuses it
        assertEquals("无法保存，请至少添加一张调整卡片。", Host.invokeOperation(bill, "save").getAllMessage());
        assertEquals(0, QueryServiceHelper.query("pa_dataadjust", "id", new QFilter[]{new QFilter("billno", "=", "TZ-F1")}).size());

        // a card is added, then renamed, through the card dialog
        Forms.click(bill, "addentrylable1");
        BaseView card = Forms.lastShown(bill);
        Forms.setValue(card, "adjtitle", "卡片");
        Forms.setValue(card, "adjtype", "0");
        Forms.click(card, "btnok");
        // Opens the card dialog for the existing card, filled with its current title.
        Forms.click(bill, "updateadjentry");
        card = Forms.lastShown(bill);
        assertEquals("卡片", card.getModel().getValue("adjtitle"));
        Forms.setValue(card, "adjtitle", "卡片1");
        Forms.click(card, "btnok");
        assertEquals(1, bill.getModel().getEntryEntity("summaryentry").size());
        assertEquals("卡片1", bill.getModel().getValue("adjtitle", 0));

        // before rows are picked from the model's collected rows of the bill's period (not 903: other period, not 904: deleted)
        Forms.itemClick(bill, "advcontoolbarap2", "advselbefore");
        assertEquals(Collections.emptyList(), bill.getMessages());
        ListView source = (ListView) Forms.lastShown(bill);
        // ids() sorts, so the list's own order does not matter.
        assertEquals(Arrays.asList(901L, 902L, 905L), ids(source));
        Forms.pick(source, 901L, 902L);
        assertEquals(2, bill.getModel().getEntryEntity("beforeadjustentry").size());
        // Row 1 is 902: org 101, amount 50.
        assertEquals(101L, ((DynamicObject) bill.getModel().getValue("org_b", 1)).getLong("id"));
        assertEquals(0, new BigDecimal("50").compareTo((BigDecimal) bill.getModel().getValue("amount_b", 1)));
        // both copied to after rows, where the user lowers the first amount
        grid(bill, "beforeadjustentry").selectRows(new int[]{0, 1}, 0);
        Forms.itemClick(bill, "advcontoolbarap2", "advcopbefore");
        assertEquals(2, bill.getModel().getEntryEntity("afteradjustentry").size());
        Forms.setValue(bill, "amount_p", new BigDecimal("80"), 0);
        // and enters one more after row, which takes the bill's period
        Forms.itemClick(bill, "advcontoolbarap3", "advaddafter", "advaddafter");
        Forms.setValue(bill, "org_p", 101L, 2);
        Forms.setValue(bill, "amount_p", new BigDecimal("5"), 2);
        // The new row's period is defaulted from the head, 202.
        assertEquals(202L, ((DynamicObject) bill.getModel().getValue("period_p", 2)).getLong("id"));

        // changing the period would clear the cards: the user is asked, says no, and the period goes back
        Host.setValue(bill, "period", 201L);
        assertEquals("切换期间会清空调整表信息，是否继续？", bill.getConfirms().get(bill.getConfirms().size() - 1).message);
        // Answering No puts the period back and keeps all three after rows.
        Host.answerConfirm(bill, MessageBoxResult.No);
        assertEquals(202L, ((DynamicObject) bill.getModel().getValue("period")).getLong("id"));
        assertEquals(3, bill.getModel().getEntryEntity("summaryentry").get(0).getDynamicObjectCollection("afteradjustentry").size());

        OperationResult saved = Host.invokeOperation(bill, "save");
        assertTrue(saved != null && saved.isSuccess(), bill.getMessages() + saved.getAllMessage());
        DynamicObject stored = QueryServiceHelper.queryOne("pa_dataadjust",
                "id, analysissystem, analysismodel, createorg, period, billstatus, summaryentry.adjtitle as title,"
                        + " summaryentry.beforeadj as bf, summaryentry.afteradj as af, summaryentry.gapadj as gap",
                new QFilter[]{new QFilter("billno", "=", "TZ-F1")});
        assertEquals(5L, stored.getLong("analysissystem"));
        assertEquals(7L, stored.getLong("analysismodel"));
        assertEquals(101L, stored.getLong("createorg"));
        assertEquals(202L, stored.getLong("period"));
        assertEquals("A", stored.getString("billstatus"));
        assertEquals("卡片1", stored.getString("title"));
        // the card sums the measure of its rows: 100 + 50 before, 80 + 50 + 5 after
        assertEquals("150.0000000000 135.0000000000 -15.0000000000", stored.getString("bf") + " " + stored.getString("af") + " " + stored.getString("gap"));
        long id = stored.getLong("id");
        // the save plug-in wrote the card rows field by field
        assertEquals(Arrays.asList("901", "902"), values("pa_dataadjust_before", id, "originid"));
        assertEquals(Arrays.asList("100", "50"), values("pa_dataadjust_before", id, "amount_b"));
        assertEquals(Arrays.asList("80", "50", "5"), values("pa_dataadjust_after", id, "amount_p"));
        assertEquals(Arrays.asList("101", "101", "101"), values("pa_dataadjust_after", id, "org_p"));

        // the model's row 902 is collected away; the bill, opened again from the list, shows its card rows (read back from the
        // rows the save plug-in wrote), its submit is refused, and the user replaces 902 with 905
        DeleteServiceHelper.delete("pa_t006", new QFilter[]{new QFilter("id", "=", 902L)});
        bill = list.showBill(id);
        // The arguments are field, row, card: this is row 0 of card 0.
        assertEquals(0, new BigDecimal("80").compareTo((BigDecimal) bill.getModel().getValue("amount_p", 0, 0)));
        assertEquals(101L, ((DynamicObject) bill.getModel().getValue("org_b", 1, 0)).getLong("id"));
        assertEquals(Collections.emptyList(), bill.getMessages());
        OperationResult refused = Host.invokeOperation(bill, "submit");
        assertEquals("该调整单存在源数据失效行，请替换正确的源数据。", refused.getAllMessage());
        // Card 0 is focused and its row 1 (902) is selected, so the replacement lands on that row.
        grid(bill, "summaryentry").clickRow(0);
        grid(bill, "beforeadjustentry").selectRows(1);
        Forms.itemClick(bill, "advcontoolbarap2", "advrepbefore");
        source = (ListView) Forms.lastShown(bill);
        // Only 905 is offered: 901 is already in the bill and 902 is gone.
        assertEquals(Collections.singletonList(905L), ids(source));
        Forms.pick(source, 905L);
        assertTrue(Host.invokeOperation(bill, "save").isSuccess(), bill.getMessages().toString());
        assertEquals(Arrays.asList("901", "905"), values("pa_dataadjust_before", id, "originid"));
        // 905's amount, 30, replaces 902's 50.
        assertEquals(Arrays.asList("100", "30"), values("pa_dataadjust_before", id, "amount_b"));
        assertTrue(Host.invokeOperation(bill, "submit").isSuccess(), bill.getMessages().toString());
        assertEquals("B", status(id));
        assertTrue(Host.invokeOperation(bill, "audit").isSuccess(), bill.getMessages().toString());
        // The audited bill status is E.
        assertEquals("E", status(id));

        // from the list: unaudit, submit, audit, unaudit and delete (with its card rows)
        Host.invokeOperation(list, "refresh");
        Forms.selectListRows(list, id);
        // Each list operation must move the status as paired here: unaudit A, submit B, audit E,
        // unaudit A.
        for (String[] op : new String[][]{{"unaudit", "A"}, {"submit", "B"}, {"audit", "E"}, {"unaudit", "A"}}) {
            assertTrue(Host.invokeOperation(list, op[0]).isSuccess(), op[0] + list.getMessages());
            assertEquals(op[1], status(id));
        }
        assertTrue(Host.invokeOperation(list, "delete").isSuccess(), list.getMessages().toString());
        assertEquals(0, QueryServiceHelper.query("pa_dataadjust", "id", new QFilter[]{new QFilter("id", "=", id)}).size());
        // Delete also removes the field rows written by the save.
        assertEquals(Collections.emptyList(), values("pa_dataadjust_before", id, "amount_b"));
        assertEquals(Collections.emptyList(), values("pa_dataadjust_after", id, "amount_p"));

        // a bill of two cards: 901 lowered to 90, and a new-data card (added while the first has focus) of 7 on O1
        bill = list.showBill(null);
        fillHead(bill, "TZ-F2");
        addCard(bill, "卡片1", "0");
        Forms.itemClick(bill, "advcontoolbarap2", "advselbefore");
        Forms.pick((ListView) Forms.lastShown(bill), 901L);
        grid(bill, "beforeadjustentry").selectRows(new int[]{0}, 0);
        Forms.itemClick(bill, "advcontoolbarap2", "advcopbefore");
        Forms.setValue(bill, "amount_p", new BigDecimal("90"), 0);
        // Type 1 is the new-data card. It is added after the first card, as the order check below
        // shows.
        addCard(bill, "卡片2", "1");
        assertEquals(Arrays.asList("0", "1"), bill.getModel().getEntryEntity("summaryentry").stream().map(r -> r.getString("adjtype")).collect(Collectors.toList()));
        // The after row goes into the second card, which has focus after it is added.
        Forms.itemClick(bill, "advcontoolbarap3", "advaddafter", "advaddafter");
        Forms.setValue(bill, "org_p", 101L, 0);
        Forms.setValue(bill, "amount_p", new BigDecimal("7"), 0);
        assertTrue(Host.invokeOperation(bill, "save").isSuccess(), bill.getMessages().toString());
        id = (Long) bill.getModel().getDataEntity().getPkValue();
        // opened again from the list, each card shows its own rows
        bill = list.showBill(id);
        // These are the before and after row counts for card 0, then for card 1.
        assertEquals(Arrays.asList(1, 1, 0, 1), Arrays.asList(rows(bill, "beforeadjustentry", 0), rows(bill, "afteradjustentry", 0),
                rows(bill, "beforeadjustentry", 1), rows(bill, "afteradjustentry", 1)));
        assertEquals(0, new BigDecimal("90").compareTo((BigDecimal) bill.getModel().getValue("amount_p", 0, 0)));
        assertEquals(0, new BigDecimal("7").compareTo((BigDecimal) bill.getModel().getValue("amount_p", 0, 1)));
        // submitted, it opens with only the first card's rows; taken back, its 90 lowered to 85, the cards summed on the quantity
        // and the second card clicked (its rows load then): the bill still counts as changed, so closing it would ask to save
        assertTrue(Host.invokeOperation(bill, "submit").isSuccess(), bill.getMessages().toString());
        bill = list.showBill(id);
        // The submitted bill loads only the first card's rows, so card 1 shows none yet.
        assertEquals(0, rows(bill, "afteradjustentry", 1));
        assertTrue(Host.invokeOperation(bill, "unsubmit").isSuccess(), bill.getMessages().toString());
        Forms.setValue(bill, "amount_p", new BigDecimal("85"), 0);
        Host.setValue(bill, "accuitems", "qty");
        // Summed on qty, card 0's before value is 901's qty: 100 / 10 = 10.
        assertEquals(0, BigDecimal.TEN.compareTo(new BigDecimal((String) bill.getModel().getValue("beforeadj", 0))));
        assertTrue(bill.getModel().getDataChanged());
        // Clicking card 1 loads its rows, and that load must not clear the changed flag set above.
        grid(bill, "summaryentry").clickRow(1);
        assertEquals(1, rows(bill, "afteradjustentry", 1));
        assertTrue(bill.getModel().getDataChanged());
        // deleted from the bill form: the bill and its rows are gone, the form is a new bill of the same system and model
        assertTrue(Host.invokeOperation(bill, "delete").isSuccess(), bill.getMessages().toString());
        assertEquals(0, QueryServiceHelper.query("pa_dataadjust", "id", new QFilter[]{new QFilter("id", "=", id)}).size());
        assertEquals(Collections.emptyList(), values("pa_dataadjust_after", id, "amount_p"));
        // After delete, the same form shows a new bill that still has system 5 and model 7.
        assertEquals(7L, ((DynamicObject) bill.getModel().getValue("analysismodel")).getLong("id"));
        assertEquals(5L, ((DynamicObject) bill.getModel().getValue("analysissystem")).getLong("id"));

        // a cross-org bill moves 905 from O1 to O2: submitted, its receive org is O2
        fillHead(bill, "TZ-F3");
        Host.setValue(bill, "crossorg", true);
        addCard(bill, "卡片3", "0");
        Forms.itemClick(bill, "advcontoolbarap2", "advselbefore");
        Forms.pick((ListView) Forms.lastShown(bill), 905L);
        grid(bill, "beforeadjustentry").selectRows(new int[]{0}, 0);
        Forms.itemClick(bill, "advcontoolbarap2", "advcopbefore");
        // The after row moves 905 to O2, so the submit records O2 as the receive org.
        Forms.setValue(bill, "org_p", 102L, 0);
        assertTrue(Host.invokeOperation(bill, "save").isSuccess(), bill.getMessages().toString());
        id = (Long) bill.getModel().getDataEntity().getPkValue();
        assertTrue(Host.invokeOperation(bill, "submit").isSuccess(), bill.getMessages().toString());
        assertEquals("B", status(id));
        // receiveorg can hold several orgs; this bill must give exactly one, 102.
        assertEquals(Collections.singletonList(102L), QueryServiceHelper.query("pa_dataadjust", "receiveorg.fbasedataid as org",
                new QFilter[]{new QFilter("id", "=", id)}).stream().map(r -> r.getLong("org")).collect(Collectors.toList()));
    }

    /**
     * Period 202 is the one whose lock row for org 101 has isopen 1.
     */
    private static void fillHead(BaseView bill, String billNo) {
        Host.setValue(bill, "createorg", 101L);
        Host.setValue(bill, "period", 202L);
        Host.setValue(bill, "billno", billNo);
    }

    private static void addCard(BaseView bill, String title, String adjType) {
        Forms.click(bill, "addentrylable1");
        BaseView card = Forms.lastShown(bill);
        Forms.setValue(card, "adjtitle", title);
        Forms.setValue(card, "adjtype", adjType);
        Forms.click(card, "btnok");
    }

    /**
     * card is the index in summaryentry. A card whose rows are not loaded counts 0.
     */
    private static int rows(BaseView bill, String entry, int card) {
        return bill.getModel().getEntryEntity("summaryentry").get(card).getDynamicObjectCollection(entry).size();
    }

    private static EntryGrid grid(BaseView view, String key) {
        return view.getControl(key);
    }

    private static List<Long> ids(ListView list) {
        return list.getListData().stream().map(r -> r.getLong("id")).sorted().collect(Collectors.toList());
    }

    private static String status(long id) {
        return QueryServiceHelper.queryOne("pa_dataadjust", "billstatus", new QFilter[]{new QFilter("id", "=", id)}).getString("billstatus");
    }

    private static List<String> values(String entity, long billId, String fieldKey) {
        // The regex strips only an all-zero fraction: "100.0000000000" becomes "100", while "80.5"
        // stays as it is.
        return QueryServiceHelper.query(entity, "fieldvalue", new QFilter[]{new QFilter("billid", "=", billId), new QFilter("fieldkey", "=", fieldKey)},
                "seq").stream().map(r -> r.getString("fieldvalue").replaceAll("\\.0+$", "")).collect(Collectors.toList());
    }

    @Test
    void theRuleExecutionFormOpens() {
        BaseView execute = Host.openForm("pa_businessexecute");
        // choosing the model sets the period type of its period dimension and proposes this month's period
        Host.setValue(execute, "analysis_system", 5L);
        Host.setValue(execute, "analysis_model", 7L);
        assertEquals(Collections.emptyList(), execute.getMessages());
        assertEquals(202L, ((DynamicObject) execute.getModel().getValue("startperiod")).getLong("id"));
    }
}
