package kd.fi.pa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.host.Forms;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Job 8: allocation steps (pa_sharerulenew) are filled through their form as a business rule embeds them: measure,
 * sender and receive dimensions picked in their lookups, fixed rates typed in the receivers' grid
 * (pa_sharerulereceiveshow), a factor picked with its special values set in pa_specialvaluehandle and the receivers
 * limited in pa_sharerulelimitcomb. Rates that do not make 100% are refused; the saved rules hold what was entered
 * in the shape the allocation engine runs (003 AllocationRunTest loads rules of that shape).
 */
class ShareRuleFormTest {

    /**
     * One fixture load serves the whole class, so SR8 and SR9 are saved into the same data.
     */
    @BeforeAll
    static void load() {
        Host.start(1L, 101L);
        // The ids here are what the test picks by: system 5 and model 7 go into openStep's custom
        // params, measure 21 and dimension 14 into the lookups, and factor 51 into SR9. Factor
        // 51's entries G1 and G2 are the depts SR9 limits its receivers to.
        Host.load("""
            {"data": {
              "pa_anasystemsetting": [{"id": 5, "number": "S1", "name": "体系", "enable": "1"}],
              "pa_dimension": [{"id": 11, "number": "org", "name": "组织", "dimensiontype": "1"},
                               {"id": 12, "number": "period", "name": "期间", "dimensiontype": "4"},
                               {"id": 14, "number": "dept", "name": "部门", "dimensiontype": "3"}],
              "pa_measure": [{"id": 21, "number": "amount", "name": "金额", "measuretype": "1", "situationtype": "0"}],
              "pa_analysismodel": [{"id": 7, "number": "M1", "name": "模型", "analysis_system": 5, "tablenumber": "t801", "enable": "1",
                 "dimension_entry": [{"dimension": 11, "necessity_dim": "0"}, {"dimension": 12, "necessity_dim": "1"}, {"dimension": 14}],
                 "measure_entry": [{"measure": 21}]}],
              "pa_sharefactor": [{"id": 51, "number": "SF1", "name": "人数", "analysis_system": 5, "analysis_model": 7, "enable": "1",
                 "factortype": "1", "share_factor_entry": [{"value_pks_tag": "G1", "value": 1}, {"value_pks_tag": "G2", "value": 2}]}]}}
            """);
    }

    /** Opens an allocation step as the business rule form embeds it, and fills its name, number, measure and sender. */
    private static BaseView openStep(BaseView businessRule, String number, String name, String senderDept) {
        // Opened in a container with showSource "pa_businessrule", as the business rule form
        // embeds it. Name, system and model arrive as custom params, not as typed values.
        FormShowParameter p = new FormShowParameter();
        p.setFormId("pa_sharerulenew");
        p.getOpenStyle().setShowType(ShowType.InContainer);
        p.setCustomParam("analysissystem", 5L);
        p.setCustomParam("analysismodel", 7L);
        p.setCustomParam("showTBMain", Boolean.FALSE);
        p.setCustomParam("showSource", "pa_businessrule");
        p.setCustomParam("name", name);
        businessRule.showForm(p);
        BaseView step = Forms.lastShown(businessRule);
        Forms.setValue(step, "number", number);
        // Row -1 opens the lookup of a header field; entry fields pass the row index the lookup
        // fills.
        Forms.pick(Forms.openF7(step, "mulbasedatafield", -1), 21L);
        int send = Forms.addRow(step, "sendentryentity");
        Forms.pick(Forms.openF7(step, "senddimension", send), 14L);
        Forms.setValue(step, "combofield", "A", send);
        Forms.setValue(step, "dimensionvalue", senderDept, send);
        // The whole of the sender's amount is sent; it is read back as "100" once trailing zeros
        // are stripped.
        Forms.setValue(step, "sendrate", new BigDecimal(100));
        Forms.setValue(step, "taildifferencetype", "A");
        return step;
    }

    /** The stored rule's rows: the fields' values joined by "|", one string a row. */
    private static List<String> rows(String number, String... fields) {
        List<String> values = new ArrayList<>();
        for (DynamicObject row : Host.query("pa_sharerulenew", String.join(",", fields), new QFilter("number", "=", number))) {
            values.add(Arrays.stream(fields).map(row::getString).collect(Collectors.joining("|")));
        }
        return values;
    }

    @Test
    void allocationStepsAreFilledThroughTheFormAndSaved() {
        BaseView businessRule = Host.openForm("pa_businessrule");

        // fixed rates: the rates are typed in the receivers' grid the receive button opens, one column per receive dimension
        BaseView fixed = openStep(businessRule, "SR8", "费用分摊", "D0");
        Forms.setValue(fixed, "receiverule", "C");
        Forms.pick(Forms.openF7(fixed, "receivedimension", Forms.addRow(fixed, "receiveentryentity")), 14L);
        Forms.click(fixed, "receivebutton");
        BaseView rates = Forms.lastShown(fixed);
        assertEquals("pa_sharerulereceiveshow", rates.getFormId());
        // The third rate is 23.33 so the first save is refused: 33.33 + 33.34 + 23.33 = 90.00. Row
        // 2 is D2.
        String[][] receivers = {{"D1", "33.33"}, {"D3", "33.34"}, {"D2", "23.33"}};
        for (String[] r : receivers) {
            int row = Forms.addRow(rates, "entryentity");
            Forms.setValue(rates, "dept_0", r[0], row);
            Forms.setValue(rates, "sharerate_1", new BigDecimal(r[1]), row);
        }
        // 33.33 + 33.34 + 23.33 = 90: refused, with the message the business rule form shows for the step
        assertFalse(Forms.invokeOperation(fixed, "save").isSuccess());
        assertEquals("分摊比例总和只能为100%。", fixed.getPageCache().get("shareRuleErrorKey"));
        // A refused save stores nothing under the number.
        assertEquals(List.of(), rows("SR8", "id"));
        // Row 2 back to 33.33 makes 33.33 + 33.34 + 33.33 = 100.00.
        Forms.setValue(rates, "sharerate_1", new BigDecimal("33.33"), 2);
        // On failure, the message shows the error the step put in its page cache.
        assertTrue(Forms.invokeOperation(fixed, "save").isSuccess(), fixed.getPageCache().get("shareRuleErrorKey"));

        // stored as the engine reads a rule (compare AllocationRunTest): header, sender and receiver rows, measure and rates
        DynamicObject rule = QueryServiceHelper.queryOne("pa_sharerulenew", "name, analysissystem, analysismodel, receiverule, sendrate,"
                + " taildifferencetype, multiorgshare, negativesharefactortype, zerosharefactortype", new QFilter("number", "=", "SR8").toArray());
        // multiorgshare 0 and both special-value types 1 are never set on SR8, so these are what
        // the form saves by default. sendrate is compared without trailing zeros, so the stored
        // scale does not matter.
        assertEquals("费用分摊|5|7|C|100|A|0|1|1", String.join("|", rule.getString("name"), rule.getString("analysissystem"),
                rule.getString("analysismodel"), rule.getString("receiverule"), rule.getBigDecimal("sendrate").stripTrailingZeros().toPlainString(),
                rule.getString("taildifferencetype"), rule.getString("multiorgshare"), rule.getString("negativesharefactortype"),
                rule.getString("zerosharefactortype")));
        assertEquals(List.of("21"), rows("SR8", "mulbasedatafield.fbasedataid"));
        assertEquals(List.of("14|A|D0|3"), rows("SR8", "sendentryentity.senddimension", "sendentryentity.combofield",
                "sendentryentity.dimensionvalue", "sendentryentity.senddimtype"));
        assertEquals(List.of("14|3"), rows("SR8", "receiveentryentity.receivedimension", "receiveentryentity.receivedimtype"));
        // One JSON row per receiver, in the order typed (D1, D3, D2), not sorted by dept. Rates
        // are stored as strings.
        assertEquals(List.of("{\"dept_0\":\"D1\",\"sharerate_1\":\"33.33\"}", "{\"dept_0\":\"D3\",\"sharerate_1\":\"33.34\"}",
                "{\"dept_0\":\"D2\",\"sharerate_1\":\"33.33\"}"), rows("SR8", "savesubflexdata.subvalue_tag"));
        // opened again, the step shows the saved rates in its receivers' grid
        BillShowParameter again = new BillShowParameter();
        again.setFormId("pa_sharerulenew");
        again.setPkId(Long.valueOf(rows("SR8", "id").get(0)));
        businessRule.showForm(again);
        // The grid is one of the forms the reopened step shows; orElseThrow fails the test if it
        // is not there.
        BaseView shown = Forms.lastShown(businessRule).getShownForms().stream()
                .filter(v -> "pa_sharerulereceiveshow".equals(v.getFormId())).findFirst().orElseThrow();
        // Row 1 is D3, the second row typed, so the saved order is kept on reload.
        assertEquals("D3|33.34", String.join("|", (String) shown.getModel().getValue("dept_0", 1),
                ((BigDecimal) shown.getModel().getValue("sharerate_1", 1)).stripTrailingZeros().toPlainString()));

        // by factor: the factor is picked, its special values set in their dialog, the receivers limited on the limit tab
        BaseView factor = openStep(businessRule, "SR9", "因子分摊", "G0");
        // Before any factor is picked, the summary shows the default special values.
        assertEquals("负数时：原值；零值时：不参与；", factor.getModel().getValue("specialvaluehandle"));
        Forms.pick(Forms.openF7(factor, "sharefactor", -1), 51L);
        int recv = Forms.addRow(factor, "receiveentryentity");
        Forms.pick(Forms.openF7(factor, "receivedimension", recv), 14L);
        Forms.setValue(factor, "comboreceive", "E", recv);
        Forms.click(factor, "specialvaluehandle");
        BaseView special = Forms.lastShown(factor);
        // The dialog opens on the step's current choices, "1" for negatives.
        assertEquals("1", special.getModel().getValue("negativesharefactortype"));
        Forms.setValue(special, "negativesharefactortype", "3");
        Forms.setValue(special, "zerosharefactortype", "2");
        Forms.click(special, "btnok");
        // The summary text changes only after the dialog is confirmed.
        assertEquals("负数时：不参与；零值时：平均；", factor.getModel().getValue("specialvaluehandle"));
        ((Tab) factor.getControl("receovetabap")).selectTab("tablimit");
        BaseView limits = Forms.lastShown(factor);
        for (String dept : new String[]{"G1", "G2"}) {
            Forms.setValue(limits, "dept_0", dept, Forms.addRow(limits, "entryentitylimit"));
        }
        assertTrue(Forms.invokeOperation(factor, "save").isSuccess(), factor.getPageCache().get("shareRuleErrorKey"));
        // receiverule "A" is never set on SR9, so it comes from the form. limitbox is true once
        // limit rows are entered.
        assertEquals(List.of("A|51|3|2|true"), rows("SR9", "receiverule", "sharefactor", "negativesharefactortype",
                "zerosharefactortype", "limitbox"));
        assertEquals(List.of("14|E|3"), rows("SR9", "receiveentryentity.receivedimension", "receiveentryentity.comboreceive",
                "receiveentryentity.receivedimtype"));
        assertEquals(List.of("G1|{\"dept_0\":\"G1\"}", "G2|{\"dept_0\":\"G2\"}"),
                rows("SR9", "savesublimit.subdataidlimit", "savesublimit.subvaluelimit_tag"));
        // renamed and saved again, limits untouched: the saved limits are still the two rows, none doubled or left empty
        Forms.setValue(factor, "name", "人数分摊");
        assertTrue(Forms.invokeOperation(factor, "save").isSuccess(), factor.getPageCache().get("shareRuleErrorKey"));
        assertEquals(List.of("G1|{\"dept_0\":\"G1\"}", "G2|{\"dept_0\":\"G2\"}"),
                rows("SR9", "savesublimit.subdataidlimit", "savesublimit.subvaluelimit_tag"));
    }
}
