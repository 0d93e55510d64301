package kd.fi.pa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Forms;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Job 19: an amortization bill (pa_amortizeperiod) is filled through its form and its to-do panel
 * (pa_amortizetodosetting, a summary row of the model picked from its list), saved and submitted, then amortized
 * (AmortizeExecOp): the row's 10.00 leaves its period as a -5 row in pa_t901_d and comes back 3.33/3.33/3.34 as 5
 * rows over the three amortized periods; offset (OffsetExecOp) reverses all as -6 rows; amortized again
 * (ReAmortizeExecOp). The summaries in pa_t901, the bill's status columns (AmortizeHelper's SQL) and
 * pa_amortizeexeclog follow. A bill without to-do rows is refused by the save validator. A bill with to-do rows of two
 * orgs is refused on submit while a period it amortizes into is not open for one of them. A custom bill takes its
 * amortize rows (pa_amortizesetting) from an .xlsx written on the import dialog's template
 * (AmortizePeriodExcelImportProxy) and is amortized as imported.
 */
class AmortizePeriodFormTest {

    /**
     * The whole class shares this one load. Each test works on its own dept (D1, D2, D3/D4)
     * because detail() and summary() filter by dept, so rows written by one test never reach
     * another's assertions.
     */
    @BeforeAll
    static void load() {
        Host.start(1L, 101L);
        String modelTable = AllocatedModel.TABLE;
        // The placeholders fill in order: the model's field list twice (summary and detail
        // tables), four periods, then four open periods for org 101.
        Host.load("""
            {"metadata": {
              "pa_t901": {"type": "bill", "fields": {%s}},
              "pa_t901_d": {"type": "bill", "fields": {%s, "summaryid": "long", "sourceformid": "text", "sourcebillid": "long",
                            "execlogid": "long", "subexeclogid": "long", "execparentbillid": "long", "createstamp": "long"}}},
             "data": {
              "bos_org": [{"id": 101, "number": "O1", "name": "组织一"}],
              "bd_periodtype": [{"id": 1, "number": "M", "name": "月"}],
              "bd_period": [%s, %s, %s, %s],
              "bd_accountview": [{"id": 601, "number": "6601", "name": "费用", "pltype": "1", "enable": "1"}],
              "bos_entityobject": [{"id": "bos_org", "number": "bos_org", "pkfieldtype": 1}, {"id": "bd_period", "number": "bd_period", "pkfieldtype": 1},
                                   {"id": "bd_accountview", "number": "bd_accountview", "pkfieldtype": 1}],
              "pa_anasystemsetting": [{"id": 5, "number": "S1", "name": "体系", "enable": "1"}],
              "pa_dimension": [{"id": 11, "number": "org", "name": "组织", "dimensiontype": "1", "dimensionsource": "bos_org"},
                               {"id": 12, "number": "period", "name": "期间", "dimensiontype": "1", "dimensionsource": "bd_period", "typefield": "periodtype", "group": 1},
                               {"id": 13, "number": "account", "name": "科目", "dimensiontype": "1", "dimensionsource": "bd_accountview"},
                               {"id": 14, "number": "dept", "name": "部门", "dimensiontype": "3"}],
              "pa_measure": [{"id": 21, "number": "amount", "name": "金额", "measuretype": "1", "precision": 2}],
              "pa_analysismodel": [{"id": 7, "number": "M1", "name": "模型", "analysis_system": 5, "tablenumber": "t901",
                 "status": "C", "enable": "1", "version": "1", "periodtype": 1,
                 "dimension_entry": [{"dimension": 11, "necessity_dim": "0"}, {"dimension": 12, "necessity_dim": "1"},
                                     {"dimension": 13, "necessity_dim": "2", "field_number_tag": "number"}, {"dimension": 14}],
                 "measure_entry": [{"measure": 21}]}],
              "pa_accperiodlock": [%s, %s, %s, %s],
              "pa_t901": [{"id": 9001, "org": 101, "period": 202401, "account": 601, "dept": "D1", "amount": 10.00,
                           "collectstatus": 1, "datastatus": 0, "del": 0, "offstatus": 0, "operationstatus": 0, "situationtype": 0},
                          {"id": 9002, "org": 101, "period": 202401, "account": 601, "dept": "D2", "amount": 10.00,
                           "collectstatus": 1, "datastatus": 0, "del": 0, "offstatus": 0, "operationstatus": 0, "situationtype": 0}],
              "pa_t901_d": [{"id": 9101, "org": 101, "period": 202401, "account": 601, "dept": "D1", "amount": 10.00, "summaryid": 9001,
                             "collectstatus": 0, "datastatus": 0, "del": 0, "offstatus": 0, "operationstatus": 1, "situationtype": 0},
                            {"id": 9102, "org": 101, "period": 202401, "account": 601, "dept": "D2", "amount": 10.00, "summaryid": 9002,
                             "collectstatus": 0, "datastatus": 0, "del": 0, "offstatus": 0, "operationstatus": 1, "situationtype": 0}]}}
            """.formatted(modelTable, modelTable, period(1), period(2), period(3), period(4), lock(1), lock(2), lock(3), lock(4)));
    }

    /**
     * Only months 1 to 9 fit: month 2 gives id 202402 and begin date 2024-02-01, but month 10
     * would give 2024010. Every period ends on the 28th.
     */
    private static String period(int month) {
        return "{\"id\": 20240" + month + ", \"number\": \"20240" + month + "\", \"periodtype\": 1, \"periodyear\": 2024, \"periodnumber\": " + month
                + ", \"isadjustperiod\": \"0\", \"begindate\": \"2024-0" + month + "-01\", \"enddate\": \"2024-0" + month + "-28\"}";
    }

    private static String lock(int month) {
        return lock(101, month);
    }

    /**
     * For org 101 the id is "30" plus the month (301 for January); for other orgs it is the org,
     * "0" and the month (10204 for org 102, April), so ids of different orgs never clash. Every
     * lock written here is open.
     */
    private static String lock(long org, int month) {
        return "{\"id\": " + (org == 101 ? "30" : org + "0") + month + ", \"analysissystem\": 5, \"analysismodel\": 7, \"choseorg\": " + org
                + ", \"period\": 20240" + month + ", \"isopen\": \"1\"}";
    }

    /** Waits for the amortize thread the operation started: until the query finds a row. */
    private static DynamicObject await(String entity, String fields, QFilter... filters) throws InterruptedException {
        // Up to 100 polls 100 ms apart, about 10 seconds, before the test fails.
        for (int i = 0; i < 100; i++) {
            DynamicObject row = QueryServiceHelper.queryOne(entity, fields, filters);
            if (row != null) {
                return row;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + entity + " row came");
    }

    /** The detail rows of a dept and data status, "period:amount" at the measure's precision, sorted. */
    private static List<String> detail(String dept, long dataStatus) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("pa_t901_d", "period, amount",
                new QFilter[]{new QFilter("dept", "=", dept), new QFilter("datastatus", "=", dataStatus)})) {
            // setScale(2) makes 3.3 and 3.30 compare equal. It has no rounding mode, so an amount
            // with more than 2 decimals throws instead of rounding.
            rows.add(row.getLong("period") + ":" + row.getBigDecimal("amount").setScale(2));
        }
        // Natural order, so the query's row order is never relied on. All periods have the same
        // length, so this also sorts by period.
        rows.sort(null);
        return rows;
    }

    /** The summary amounts of a dept, in period order. */
    private static List<String> summary(String dept) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("pa_t901", "period, amount", new QFilter[]{new QFilter("dept", "=", dept)}, "period")) {
            rows.add(row.getLong("period") + ":" + row.getBigDecimal("amount").setScale(2));
        }
        return rows;
    }

    private static String lastMessage(BaseView view) {
        // Throws if the view holds no message.
        return view.getMessages().get(view.getMessages().size() - 1).text;
    }

    /** A new bill of org 101 on the model: its to-do panel opens for the model. */
    private static BaseView newBill(String billNo) {
        return newBill(billNo, 101L);
    }

    /**
     * Callers take Forms.lastShown right after this as the to-do panel, so nothing may be shown
     * after the model is set.
     */
    private static BaseView newBill(String billNo, long org) {
        BaseView bill = Forms.openForm("pa_amortizeperiod");
        Forms.setValue(bill, "billno", billNo);
        Forms.setValue(bill, "system", 5L);
        Forms.setValue(bill, "org", org);
        Forms.setValue(bill, "model", 7L);
        return bill;
    }

    @Test
    void aBillIsSavedSubmittedAmortizedOffsetAndAmortizedAgain() throws Exception {
        BaseView bill = newBill("AM-1");
        BaseView todo = Forms.lastShown(bill);
        assertEquals("pa_amortizetodosetting", todo.getFormId());
        // the amortized period is picked in its lookup (the model's period type, no adjustment periods); 3 periods
        ListView periods = Forms.openF7(bill, "amortizedperiod", -1);
        Forms.pick(periods, 202402L);
        // Three periods from 2024-02 run to 2024-04, the last period loaded, and all must be open
        // for org 101.
        Forms.setValue(bill, "amortizedperiodcount", 3);
        // saved before a to-do row is picked, the bill is refused
        OperationResult refused = Forms.invokeOperation(bill, "save");
        assertEquals("没有需要摊销的数据。", refused.getAllErrorOrValidateInfo().get(0).getMessage().trim());

        // the user picks the summary row of the model to amortize (org 101, 2024-01, account 6601, dept D1, 10.00)
        Forms.itemClick(todo, "tl_selectdata");
        Forms.pick((ListView) Forms.lastShown(todo), 9001L);
        assertTrue(Forms.invokeOperation(bill, "save").isSuccess(), bill.getMessages().toString());
        assertTrue(Forms.invokeOperation(bill, "submit").isSuccess(), bill.getMessages().toString());
        Object billId = bill.getModel().getValue("id");
        QFilter ofBill = new QFilter("id", "=", billId);
        // Submit moves the bill status to "B".
        assertEquals("B", QueryServiceHelper.queryOne("pa_amortizeperiod", "billstatus", ofBill.toArray()).getString("billstatus"));

        // amortize: 10.00 leaves 2024-01 (-5 row) and is spread 3.33, 3.33, 3.34 over 2024-02..04 (5 rows)
        assertTrue(Forms.invokeOperation(bill, "amortize").isSuccess(), bill.getMessages().toString());
        // The operation returns before its rows are written, hence the wait.
        await("pa_amortizeperiod", "id", ofBill, new QFilter("executestatus", "=", "2"));
        // opened again, the amortized bill (not written off: offstatus 0 since it was made) shows its write-off button
        assertEquals(true, Forms.openForm("pa_amortizeperiod", billId).getVisible("bar_writeoff"));
        assertEquals(List.of("202401:-10.00"), detail("D1", -5));
        // 10.00 / 3 = 3.333…: the first two periods get 3.33 and the last takes the remainder,
        // 10.00 - 6.66 = 3.34, so the rows add back to 10.00.
        assertEquals(List.of("202402:3.33", "202403:3.33", "202404:3.34"), detail("D1", 5));
        // 2024-01 nets 10.00 - 10.00 = 0.00 and stays as a row. The later periods gain summary
        // rows of their own.
        assertEquals(List.of("202401:0.00", "202402:3.33", "202403:3.33", "202404:3.34"), summary("D1"));
        // Log type "0" is the amortize run; the offset below logs as type "1".
        assertEquals("2", QueryServiceHelper.queryOne("pa_amortizeexeclog", "status", new QFilter[]{new QFilter("bizid", "=", billId),
                new QFilter("type", "=", "0")}).getString("status"));

        // offset: every amortize row is reversed (-6 rows) and the summaries are back
        assertTrue(Forms.invokeOperation(bill, "undoamortize").isSuccess(), bill.getMessages().toString());
        await("pa_amortizeperiod", "id", ofBill, new QFilter("offstatus", "=", "2"));
        assertEquals(List.of("202401:10.00", "202402:-3.33", "202403:-3.33", "202404:-3.34"), detail("D1", -6));
        // The reversed periods keep their summary rows at 0.00 rather than losing them.
        assertEquals(List.of("202401:10.00", "202402:0.00", "202403:0.00", "202404:0.00"), summary("D1"));
        await("pa_amortizeexeclog", "id", new QFilter("bizid", "=", billId), new QFilter("type", "=", "1"), new QFilter("status", "=", "2"));

        // amortize again: refused on this page until it is opened again, then the amounts move once more
        Forms.invokeOperation(bill, "reamortize");
        assertEquals("正在重新执行摊销，不能重复执行，请刷新列表查看摊销单状态。", lastMessage(bill));
        BaseView reopened = Forms.openForm("pa_amortizeperiod", billId);
        assertTrue(Forms.invokeOperation(reopened, "reamortize").isSuccess(), reopened.getMessages().toString());
        // executestatus is still "2" from the first amortize, so waiting on it alone would pass at
        // once. First wait for the second -5 row.
        for (int i = 0; i < 100 && detail("D1", -5).size() < 2; i++) {
            Thread.sleep(100);
        }
        await("pa_amortizeperiod", "id", ofBill, new QFilter("executestatus", "=", "2"));
        // Offset adds -6 rows and leaves the first -5 row in place, so two sit side by side. The
        // summaries end as after the first amortize.
        assertEquals(List.of("202401:-10.00", "202401:-10.00"), detail("D1", -5));
        assertEquals(List.of("202401:0.00", "202402:3.33", "202403:3.33", "202404:3.34"), summary("D1"));
    }

    @Test
    void aBillOfTwoOrgsNeedsTheLaterPeriodsOpenForEach() {
        // org 102 has 2024-01..04 open; org 103 only 2024-01..03 (its 2024-04 was never opened)
        Host.load("""
            {"data": {
              "bos_org": [{"id": 102, "number": "O2", "name": "组织二"}, {"id": 103, "number": "O3", "name": "组织三"}],
              "pa_accperiodlock": [%s, %s, %s, %s, %s, %s, %s],
              "pa_t901": [{"id": 9003, "org": 102, "period": 202401, "account": 601, "dept": "D3", "amount": 10.00,
                           "collectstatus": 1, "datastatus": 0, "del": 0, "offstatus": 0, "operationstatus": 0, "situationtype": 0}]}}
            """.formatted(lock(102, 1), lock(102, 2), lock(102, 3), lock(102, 4), lock(103, 1), lock(103, 2), lock(103, 3)));
        BaseView bill = newBill("AM-3", 102L);
        BaseView todo = Forms.lastShown(bill);
        Forms.setValue(bill, "amortizedperiod", 202402L);
        Forms.setValue(bill, "amortizedperiodcount", 3);
        // a row of org 102 picked from the model, a row of org 103 (2024-01, 6601, D4, 10.00) added by hand
        Forms.itemClick(todo, "tl_selectdata");
        Forms.pick((ListView) Forms.lastShown(todo), 9003L);
        int row = Forms.addRow(todo, "entryentity");
        Forms.setValue(todo, "org", 103L, row);
        Forms.setValue(todo, "period", 202401L, row);
        Forms.setValue(todo, "account", 601L, row);
        Forms.setValue(todo, "dept", "D4", row);
        Forms.setValue(todo, "amount", new java.math.BigDecimal("10.00"), row);
        // Save only needs to-do rows to exist, so the missing period is caught on submit.
        assertTrue(Forms.invokeOperation(bill, "save").isSuccess(), bill.getMessages().toString());
        // amortizing into 2024-02..04 needs 2024-04 open for org 103 too: refused
        OperationResult refused = Forms.invokeOperation(bill, "submit");
        // Exactly one message, though both orgs are involved.
        assertEquals(List.of("请打开所有待摊和摊销数据涉及的期间以及其后的期间。"),
                refused.getAllErrorOrValidateInfo().stream().map(e -> e.getMessage().trim()).toList());
    }

    @Test
    void customAmortizationRowsAreImportedFromExcel() throws Exception {
        BaseView bill = newBill("AM-2");
        BaseView todo = Forms.lastShown(bill);
        Forms.itemClick(todo, "tl_selectdata");
        Forms.pick((ListView) Forms.lastShown(todo), 9002L);
        Forms.setValue(bill, "amortizedperiod", 202402L);
        Forms.setValue(bill, "amortizedperiodcount", 2);
        // custom amortization: the amortize panel's rows come from the import dialog's template, filled in
        Forms.setValue(bill, "amortizedtype", "2");
        BaseView setting = Forms.lastShown(bill);
        Forms.itemClick(setting, "tl_importdata");
        BaseView dialog = Forms.lastShown(setting);
        Forms.click(dialog, "downloadtemplate");
        List<List<String>> template = Workbooks.read(dialog.getDownloads().get(0));
        // The field keys sit on the template's third row (index 2). The uploaded rows follow that
        // column order.
        assertEquals(List.of("amortseq", "period.number", "period.name", "account.number", "account.name", "dept", "amount"), template.get(2));
        // Period and account go by number with their name columns empty. The amounts 4 + 6 make up
        // the picked row's 10.00.
        Workbooks.upload(dialog, template, List.of(List.of("1", "202402", "", "6601", "", "D2", "4"), List.of("1", "202403", "", "6601", "", "D2", "6")));
        assertEquals(2, setting.getModel().getEntryEntity("entryentity").size());
        assertTrue(Forms.invokeOperation(bill, "save").isSuccess(), bill.getMessages().toString());
        assertTrue(Forms.invokeOperation(bill, "submit").isSuccess(), bill.getMessages().toString());

        // amortized as imported: 10.00 leaves 2024-01, 4 arrives in 2024-02 and 6 in 2024-03
        assertTrue(Forms.invokeOperation(bill, "amortize").isSuccess(), bill.getMessages().toString());
        // Found by bill number, since this bill's id is never read.
        await("pa_amortizeperiod", "id", new QFilter("billno", "=", "AM-2"), new QFilter("executestatus", "=", "2"));
        assertEquals(List.of("202401:-10.00"), detail("D2", -5));
        assertEquals(List.of("202402:4.00", "202403:6.00"), detail("D2", 5));
        assertEquals(List.of("202401:0.00", "202402:4.00", "202403:6.00"), summary("D2"));
    }
}
