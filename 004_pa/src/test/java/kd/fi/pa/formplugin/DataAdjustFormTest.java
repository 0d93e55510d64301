package kd.fi.pa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Forms;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Job: the adjustment bill and the rule-execution form open in the host with their plug-ins; a bill is filled and saved. */
class DataAdjustFormTest {

    private static final String TABLE = "{\"type\": \"bill\", \"fields\": {\"org\": \"basedata:bos_org\", \"period\": \"basedata:bd_period\", \"amount\": \"decimal\"}}";

    @BeforeAll
    static void load() {
        Host.start(1L, 101L);
        LocalDate month = LocalDate.now().withDayOfMonth(1);
        Host.load("{\"metadata\": {\"pa_t006\": " + TABLE + ", \"pa_t006_d\": " + TABLE + "},"
                + "\"data\": {"
                + "\"bos_entityobject\": [{\"id\": 1, \"number\": \"bos_org\", \"pkfieldtype\": 1}, {\"id\": 2, \"number\": \"bd_period\", \"pkfieldtype\": 1}],"
                + "\"bos_org\": [{\"id\": 101, \"number\": \"O1\", \"name\": \"组织1\"}, {\"id\": 102, \"number\": \"O2\", \"name\": \"组织2\"}],"
                + "\"bd_periodtype\": [{\"id\": 1, \"number\": \"M\", \"name\": \"月\"}],"
                + "\"bd_period\": [" + period(201, month.minusMonths(1)) + ", " + period(202, month) + "],"
                + "\"pa_anasystemsetting\": [{\"id\": 5, \"number\": \"S1\", \"name\": \"体系\", \"enable\": \"1\"}],"
                + "\"pa_dimension\": [{\"id\": 11, \"number\": \"org\", \"name\": \"组织\", \"dimensiontype\": \"1\", \"dimensionsource\": 1},"
                + "                   {\"id\": 12, \"number\": \"period\", \"name\": \"期间\", \"dimensiontype\": \"1\", \"dimensionsource\": 2}],"
                + "\"pa_measure\": [{\"id\": 21, \"number\": \"amount\", \"name\": \"金额\", \"measuretype\": \"1\", \"precision\": 2}],"
                + "\"pa_analysismodel\": [{\"id\": 7, \"number\": \"M1\", \"name\": \"模型\", \"analysis_system\": 5, \"tablenumber\": \"t006\","
                + "   \"enable\": \"1\", \"version\": \"1\", \"periodtype\": 1,"
                + "   \"dimension_entry\": [{\"dimension\": 11, \"necessity_dim\": \"0\"}, {\"dimension\": 12, \"necessity_dim\": \"1\"}],"
                + "   \"measure_entry\": [{\"measure\": 21}]}],"
                + "\"pa_accperiodlock\": [{\"id\": 301, \"analysissystem\": 5, \"analysismodel\": 7, \"choseorg\": 101, \"period\": 202, \"isopen\": \"1\"},"
                + "                       {\"id\": 302, \"analysissystem\": 5, \"analysismodel\": 7, \"choseorg\": 101, \"period\": 201, \"isopen\": \"0\"}]}}");
    }

    private static String period(int id, LocalDate begin) {
        return "{\"id\": " + id + ", \"number\": \"" + begin.toString().substring(0, 7) + "\", \"name\": \"" + begin.toString().substring(0, 7)
                + "\", \"periodtype\": 1, \"periodyear\": " + begin.getYear() + ", \"periodnumber\": " + begin.getMonthValue()
                + ", \"begindate\": \"" + begin + "\", \"enddate\": \"" + begin.plusMonths(1).minusDays(1) + "\"}";
    }

    @Test
    void aNewAdjustmentBillIsFilledAndSavedThroughItsForm() {
        // The user filters the adjustment list on a system and model and presses "new": the list opens the bill with them.
        ListView list = Forms.openList("pa_dataadjust");
        Map<String, List<Object>> panel = new HashMap<>();
        panel.put("analysissystem.id", Collections.singletonList(5L));
        panel.put("analysismodel.id", Collections.singletonList(7L));
        Forms.search(list, panel);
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

        // one card: the model's dimension and measure columns were added to its before and after rows
        int card = Forms.addRow(bill, "summaryentry");
        Forms.setValue(bill, "adjtitle", "卡片1", card);
        Forms.setValue(bill, "adjtype", "0", card);
        int before = Forms.addRow(bill, "beforeadjustentry");
        Forms.setValue(bill, "org_b", 101L, before);
        Forms.setValue(bill, "amount_b", new BigDecimal("100"), before);
        int after = Forms.addRow(bill, "afteradjustentry");
        Forms.setValue(bill, "org_p", 101L, after);
        Forms.setValue(bill, "amount_p", new BigDecimal("80"), after);
        // a new after row takes the bill's period
        assertEquals(202L, ((DynamicObject) bill.getModel().getValue("period_p", after)).getLong("id"));

        // changing the period would clear the cards: the user is asked, says no, and the period goes back
        Host.setValue(bill, "period", 201L);
        assertEquals("切换期间会清空调整表信息，是否继续？", bill.getConfirms().get(bill.getConfirms().size() - 1).message);
        Host.answerConfirm(bill, MessageBoxResult.No);
        assertEquals(202L, ((DynamicObject) bill.getModel().getValue("period")).getLong("id"));
        assertEquals(1, bill.getModel().getEntryEntity("summaryentry").get(0).getDynamicObjectCollection("afteradjustentry").size());

        OperationResult saved = Host.invokeOperation(bill, "save");
        assertTrue(saved != null && saved.isSuccess(), bill.getMessages().toString());
        DynamicObject stored = QueryServiceHelper.queryOne("pa_dataadjust",
                "id, analysissystem, analysismodel, createorg, period, summaryentry.adjtitle as title",
                new QFilter[]{new QFilter("billno", "=", "TZ-F1")});
        assertEquals(5L, stored.getLong("analysissystem"));
        assertEquals(7L, stored.getLong("analysismodel"));
        assertEquals(101L, stored.getLong("createorg"));
        assertEquals(202L, stored.getLong("period"));
        assertEquals("卡片1", stored.getString("title"));
        // the save plug-in wrote the card rows field by field
        QFilter ofBill = new QFilter("billid", "=", stored.getLong("id"));
        assertEquals("100", value("pa_dataadjust_before", ofBill, "amount_b"));
        assertEquals("101", value("pa_dataadjust_after", ofBill, "org_p"));
        assertEquals("80", value("pa_dataadjust_after", ofBill, "amount_p"));
        assertEquals("202", value("pa_dataadjust_after", ofBill, "period_p"));

        // opened again from the list, the saved draft shows its card rows (read back from the rows the save plug-in wrote)
        BaseView reopened = list.showBill(stored.getLong("id"));
        assertEquals(0, new BigDecimal("80").compareTo((BigDecimal) reopened.getModel().getValue("amount_p", 0, 0)));
        assertEquals(101L, ((DynamicObject) reopened.getModel().getValue("org_b", 0, 0)).getLong("id"));
        assertEquals(Collections.emptyList(), reopened.getMessages());
    }

    private static String value(String entity, QFilter ofBill, String fieldKey) {
        DynamicObject row = QueryServiceHelper.queryOne(entity, "fieldvalue", new QFilter[]{ofBill, new QFilter("fieldkey", "=", fieldKey)});
        return row.getString("fieldvalue").replaceAll("\\.0+$", "");
    }

    @Test
    void theRuleExecutionFormOpens() {
        BaseView execute = Host.openForm("pa_businessexecute");
        assertEquals("pa_businessexecute", execute.getFormId());
        // choosing the model sets the period type of its period dimension and proposes this month's period
        Host.setValue(execute, "analysis_system", 5L);
        Host.setValue(execute, "analysis_model", 7L);
        assertEquals(Collections.emptyList(), execute.getMessages());
        assertEquals(202L, ((DynamicObject) execute.getModel().getValue("startperiod")).getLong("id"));
    }
}
