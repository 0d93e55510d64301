package kd.fi.pa.formplugin.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.Label;
import kd.bos.host.Forms;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;

/**
 * Job 27: the home card pa_apphome_grid (DataExecuteHomeCardPlugin) takes the first enabled system, its model, the
 * model's period and the first org, then counts the current user's adjustment bills (submitted or audited, audited
 * waiting to be posted, rejected), check reports (hints, errors) and flow instances (suspended, failed); a count opens
 * its list filtered to those ids. Cleared orgs show the default panel; a model picked before a system is refused.
 * A model without a table (M0, first by number) is passed over.
 */
class HomeCardTest {

    @Test
    void countsAndLinks() {
        // Bills, checks and flows are created or run by 1 here; flow 43, run by 2, is the one left
        // out of the counts, which ties the counts to the current user.
        Host.start(1L, 101L);
        // Org 101 (number O2) is at level 1 and 102 (O1) at level 2, so a default org taken by
        // number would be 102 and the first expected counts would not hold. M0 has no tablenumber
        // and sorts before M1, and the expected model 7 shows it is passed over. Bill 26 (E with
        // adjust status 2) matches no label, so no figure counts it.
        Host.load("""
            {"data": {
              "bos_org_structure": [{"id": 1, "org": 101, "view": 15, "level": 1}, {"id": 2, "org": 102, "view": 15, "level": 2}],
              "bos_org": [{"id": 101, "number": "O2", "structure": 1}, {"id": 102, "number": "O1", "structure": 2}],
              "bd_periodtype": [{"id": 1, "number": "M", "name": "月"}],
              "bd_period": [{"id": 202401, "number": "202401", "periodtype": 1, "begindate": "2024-01-01", "enddate": "2024-01-31"}],
              "bos_entityobject": [{"id": "bos_org", "number": "bos_org"}, {"id": "bd_period", "number": "bd_period"}],
              "pa_anasystemsetting": [{"id": 5, "number": "S1", "name": "体系", "enable": "1"}],
              "pa_dimension": [{"id": 11, "number": "org", "dimensiontype": "1", "dimensionsource": "bos_org"},
                               {"id": 12, "number": "period", "dimensiontype": "1", "dimensionsource": "bd_period", "typefield": "periodtype", "group": 1}],
              "pa_analysismodel": [{"id": 7, "number": "M1", "name": "模型", "analysis_system": 5, "tablenumber": "t271", "enable": "1",
                 "dimension_entry": [{"dimension": 11, "necessity_dim": "0"}, {"dimension": 12, "necessity_dim": "1"}]},
                {"id": 6, "number": "M0", "name": "无表模型", "analysis_system": 5, "enable": "1", "dimension_entry": [{"dimension": 12, "necessity_dim": "1"}]}],
              "pa_dataadjust": [%s, %s, %s, %s, %s, %s],
              "faf_datacheckreport": [%s, %s, %s],
              "pa_processinstance": [{"id": 41, "system": 5, "period": 202401, "executor": 1, "executestate": "4"},
                                     {"id": 42, "system": 5, "period": 202401, "executor": 1, "executestate": "3"},
                                     {"id": 43, "system": 5, "period": 202401, "executor": 2, "executestate": "3"}]}}
            """.formatted(bill(21, "B", "0", 101), bill(22, "C", "0", 101), bill(23, "E", "1", 101), bill(24, "D", "0", 101),
                bill(25, "B", "0", 102), bill(26, "E", "2", 101), check(31, "2"), check(32, "3"), check(33, "3")));
        BaseView card = Forms.openForm("pa_apphome_grid");
        // List.of rejects null elements, so an unset field fails here with a NullPointerException
        // rather than an assertion message; the values must be Long to be equal.
        assertEquals(List.of(5L, 7L, 202401L), List.of(card.getModel().getValue("anasystem_id"), card.getModel().getValue("anamodel_id"),
                card.getModel().getValue("period_id")));
        // org 101 only (the top of the structure): bills 21, 22 to audit, 23 to post, 24 rejected; a hint and two errors; one suspended and one failed flow of user 1
        assertEquals("2 1 1 1 2 1 1", counts(card));

        Forms.click(card, "adjauditing");
        ListShowParameter shown = (ListShowParameter) Forms.lastShown(card).getFormShowParameter();
        assertEquals("pa_dataadjust", shown.getBillFormId());
        // The filter text is compared exactly, with no space after the comma.
        assertEquals("id IN (21,22)", shown.getListFilterParameter().getFilter().toString());
        Forms.click(card, "procfail");
        shown = (ListShowParameter) Forms.lastShown(card).getFormShowParameter();
        // Flow 42 (state 3) is user 1's failed flow; 43 has the same state but another executor.
        assertEquals("pa_processinstance " + "id IN (42)", shown.getBillFormId() + " " + shown.getListFilterParameter().getFilter());

        // both orgs: bill 25 of org 102 counts too
        Forms.setValue(card, "org", new Object[]{101L, 102L});
        // Only the first figure moves, from 2 to 3, because all checks are of org 101.
        assertEquals("3 1 1 1 2 1 1", counts(card));
        // a model cannot be picked before a system
        Forms.setValue(card, "anasystem", null);
        // With the system cleared the model picker returns null instead of a form, and the refusal
        // appears as a tip message.
        assertNull(Forms.openF7(card, "anamodel", 0));
        assertEquals(List.of("请先选择分析体系。"), card.getMessages("tip"));
    }

    /**
     * Every bill is of system 5, model 7, period 202401 and creator 1, so only status, adjust
     * status and org decide whether it counts.
     */
    private static String bill(long id, String status, String adjust, long org) {
        return ("{\"id\": %d, \"billno\": \"TZ-%d\", \"billstatus\": \"%s\", \"adjuststatus\": \"%s\", \"analysissystem\": 5, \"analysismodel\": 7,"
                + " \"createorg\": %d, \"period\": 202401, \"creator\": 1}").formatted(id, id, status, adjust, org);
    }

    private static String check(long id, String result) {
        return "{\"id\": %d, \"system\": 5, \"model\": 7, \"checkorg\": 101, \"checkperiod\": 202401, \"creator\": 1, \"checkresult\": \"%s\"}"
                .formatted(id, result);
    }

    private static String counts(BaseView card) {
        StringBuilder text = new StringBuilder();
        // The key order fixes the order of the figures in the expected strings.
        for (String key : new String[]{"adjauditing", "adjwait", "adjunaudit", "dvhint", "dvwrong", "procpending", "procfail"}) {
            text.append(text.length() == 0 ? "" : " ").append(((Label) card.getControl(key)).getText());
        }
        return text.toString();
    }
}
