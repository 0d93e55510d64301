package kd.fi.pa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.KingScriptEdit;
import kd.bos.form.control.ProgressBar;
import kd.bos.host.Forms;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Job 6: a business rule is built on pa_businessrule from its list: two derivation steps, each opening its embedded
 * pa_derivationrule form, and an allocation step opening pa_sharerulenew (measure, fixed rates of 100% by dept) are
 * saved with the rule (the step rules stored under the step names), then submitted,
 * audited and unaudited. A loaded rule with allocation and generate steps, the generate step never trial-run, is
 * refused on submit with the validator's message; once tried in pa_generatetry it submits from the same open form, and
 * with its script edited after that it is refused again; deleting it from the list removes its step rules.
 */
class BusinessRuleFormTest {

    /**
     * Both pa_t601 and pa_t601_d get this one layout, so the org, period, dept and amount fields
     * are the same in each.
     */
    private static final String TABLE = "{\"type\": \"bill\", \"fields\": {\"org\": \"basedata:bos_org\", \"period\": \"basedata:bd_period\", \"dept\": \"text\", \"amount\": \"decimal\"}}";

    @BeforeAll
    static void load() {
        // Org 101 here is the org the loaded rule uses as createorg and useorg, and the org the
        // saved derivation rules are expected to carry.
        Host.start(1L, 101L);
        // Step rules 61, 62 and 63 are loaded with status C, and generate rule 63 has runstatus A,
        // the state later asserted as untried. Rule 64 points its three cards (types A, B, C) at
        // them, so deleting 64 must remove all three. 202401 is the only period and is used as
        // both start and end.
        Host.load("{\"metadata\": {\"pa_t601\": " + TABLE + ", \"pa_t601_d\": " + TABLE + "},"
                + "\"data\": {"
                + "\"bos_entityobject\": [{\"id\": 1, \"number\": \"bos_org\", \"pkfieldtype\": 1}, {\"id\": 2, \"number\": \"bd_period\", \"pkfieldtype\": 1}],"
                + "\"bos_org\": [{\"id\": 101, \"number\": \"O1\", \"name\": \"组织1\"}],"
                + "\"bd_periodtype\": [{\"id\": 1, \"number\": \"M\", \"name\": \"月\"}],"
                + "\"bd_period\": [{\"id\": 202401, \"number\": \"202401\", \"name\": \"202401\", \"periodtype\": 1, \"periodyear\": 2024, \"periodnumber\": 1,"
                + "   \"begindate\": \"2024-01-01\", \"enddate\": \"2024-01-31\"}],"
                + "\"pa_anasystemsetting\": [{\"id\": 5, \"number\": \"S1\", \"name\": \"体系\", \"enable\": \"1\"}],"
                + "\"pa_dimension\": [{\"id\": 11, \"number\": \"org\", \"name\": \"组织\", \"dimensiontype\": \"1\", \"dimensionsource\": 1},"
                + "                   {\"id\": 12, \"number\": \"period\", \"name\": \"期间\", \"dimensiontype\": \"1\", \"dimensionsource\": 2},"
                + "                   {\"id\": 13, \"number\": \"dept\", \"name\": \"部门\", \"dimensiontype\": \"3\"}],"
                + "\"pa_measure\": [{\"id\": 21, \"number\": \"amount\", \"name\": \"金额\", \"measuretype\": \"1\", \"situationtype\": \"0\", \"precision\": 2}],"
                + "\"pa_analysismodel\": [{\"id\": 7, \"number\": \"M1\", \"name\": \"模型\", \"analysis_system\": 5, \"tablenumber\": \"t601\","
                + "   \"enable\": \"1\", \"version\": \"1\", \"periodtype\": 1,"
                + "   \"dimension_entry\": [{\"dimension\": 11, \"necessity_dim\": \"0\"}, {\"dimension\": 12, \"necessity_dim\": \"1\"}, {\"dimension\": 13}],"
                + "   \"measure_entry\": [{\"measure\": 21}]}],"
                + "\"pa_derivationrule\": [{\"id\": 61, \"number\": \"DR61\", \"name\": \"推导\", \"analysismodel\": 7, \"analysissystem\": 5, \"status\": \"C\", \"derivationmode\": \"X\"}],"
                + "\"pa_sharerulenew\": [{\"id\": 62, \"number\": \"SR62\", \"name\": \"分摊\", \"analysismodel\": 7, \"analysissystem\": 5, \"status\": \"C\", \"receiverule\": \"D\"}],"
                + "\"pa_generaterule\": [{\"id\": 63, \"number\": \"GR63\", \"name\": \"定制\", \"analysismodel\": 7, \"analysissystem\": 5, \"status\": \"C\", \"runstatus\": \"A\", \"script_context_tag\": \"import { GenerateRuleBaseScript } from '@scope/pa/kd/fi/pa/algox/script';"
                + "   var plugin = new GenerateRuleBaseScript({ generate: function () { return this.getModelDataSetX(); } });\"}],"
                + "\"pa_businessrule\": [{\"id\": 64, \"number\": \"BR64\", \"name\": \"未试运行\", \"analysismodel\": 7, \"analysissystem\": 5, \"createorg\": 101, \"useorg\": 101,"
                + "   \"status\": \"A\", \"enable\": \"1\", \"startperiod\": 202401, \"endperiod\": 202401, \"periodbasetype\": \"bd_period\","
                + "   \"stepentry\": [{\"cardhandletype\": \"A\", \"cardstepname\": \"推导\", \"cardderivationmodel\": 61},"
                + "                   {\"cardhandletype\": \"B\", \"cardstepname\": \"分摊\", \"cardsharemodel\": 62},"
                + "                   {\"cardhandletype\": \"C\", \"cardstepname\": \"定制\", \"cardgeneratemodel\": 63}]}]}}");
    }

    @Test
    void aRuleIsBuiltStepByStepSavedSubmittedAuditedAndAnUntriedGenerateStepIsRefused() {
        // Opened through list(), whose search on system and model is what lets the new rule
        // default them.
        ListView list = list();
        BaseView rule = list.showBill(null);
        // the list hands its system and model to the new rule
        assertEquals(7L, ((DynamicObject) rule.getModel().getValue("analysismodel")).getLong("id"));
        Forms.setValue(rule, "number", "BR1");
        Forms.setValue(rule, "name", "推导规则");
        Forms.setValue(rule, "startperiod", 202401L);
        Forms.setValue(rule, "endperiod", 202401L);

        // each step card's type opens its rule form in the card's tab; switching cards saves the previous step's rule
        EntryGrid steps = rule.getControl("stepentry");
        String[] names = {"推导", "推导2"};
        // Each pass appends a card and clicks it, so the handletype and stepname set next apply to
        // card i. Setting the type is what opens the step form, so lastShown must be read right
        // after it.
        for (int i = 0; i < 2; i++) {
            Forms.invokeOperation(rule, "newentry");
            steps.clickRow(i);
            Forms.setValue(rule, "handletype", "A");
            Forms.setValue(rule, "stepname", names[i]);
            BaseView derivation = Forms.lastShown(rule);
            assertEquals("pa_derivationrule", derivation.getFormId());
            // Read back from the stored derivation rule after save.
            Forms.setValue(derivation, "derivationmode", "X");
        }
        // an allocation step: its form gets the measure and fixed rates by dept, typed in the receivers' grid
        Forms.invokeOperation(rule, "newentry");
        steps.clickRow(2);
        Forms.setValue(rule, "handletype", "B");
        Forms.setValue(rule, "stepname", "分摊");
        BaseView share = Forms.lastShown(rule);
        assertEquals("pa_sharerulenew", share.getFormId());
        // 21 is the amount measure. -1 is passed for this field, while the dept pick below passes
        // the row index that addRow returns.
        Forms.pick(Forms.openF7(share, "mulbasedatafield", -1), 21L);
        // Checked as C on the stored allocation rule, although the loaded rule 62 carries D.
        Forms.setValue(share, "receiverule", "C");
        Forms.pick(Forms.openF7(share, "receivedimension", Forms.addRow(share, "receiveentryentity")), 13L);
        Forms.click(share, "receivebutton");
        BaseView rates = Forms.lastShown(share);
        // The two rates, 60 and 40, make up 100 across D1 and D2.
        for (String[] r : new String[][]{{"D1", "60"}, {"D2", "40"}}) {
            int row = Forms.addRow(rates, "entryentity");
            Forms.setValue(rates, "dept_0", r[0], row);
            Forms.setValue(rates, "sharerate_1", new BigDecimal(r[1]), row);
        }
        // Saved while the allocation card is still open, so this save must also store that step's
        // rule.
        OperationResult saved = Forms.invokeOperation(rule, "save");
        assertTrue(saved != null && saved.isSuccess(), rule.getMessages().toString());
        // Selecting entry fields gives one row per card, in card order by seq, with the head
        // fields repeated on each. That is why one rule yields three rows.
        DynamicObjectCollection rows = QueryServiceHelper.query("pa_businessrule",
                "status, analysismodel, stepentry.cardhandletype as type, stepentry.cardstepname as name, stepentry.cardderivationmodel as d, stepentry.cardsharemodel as s",
                new QFilter[]{new QFilter("number", "=", "BR1")}, "stepentry.seq");
        assertEquals(3, rows.size());
        for (int i = 0; i < 2; i++) {
            // A is the saved state; submit gives B, audit C, and unaudit gives A again.
            assertEquals("A", rows.get(i).getString("status"));
            assertEquals(7L, rows.get(i).getLong("analysismodel"));
            assertEquals("A", rows.get(i).getString("type"));
            assertEquals(names[i], rows.get(i).getString("name"));
            // the step rule is stored audited, named after the step, with the rule's model and org
            DynamicObject d = QueryServiceHelper.queryOne("pa_derivationrule", "name, status, derivationmode, analysismodel, createorg",
                    new QFilter[]{new QFilter("id", "=", rows.get(i).getLong("d"))});
            assertEquals(names[i], d.getString("name"));
            assertEquals("X", d.getString("derivationmode"));
            // The step rule is stored with status C while the rule itself is still A.
            assertEquals("C", d.getString("status"));
            assertEquals(7L, d.getLong("analysismodel"));
            assertEquals(101L, d.getLong("createorg"));
        }
        assertEquals("B|分摊", rows.get(2).getString("type") + "|" + rows.get(2).getString("name"));
        QFilter shareRule = new QFilter("id", "=", rows.get(2).getLong("s"));
        DynamicObject s = QueryServiceHelper.queryOne("pa_sharerulenew", "name, status, analysismodel, receiverule", shareRule.toArray());
        assertEquals("分摊|C|7|C", String.join("|", s.getString("name"), s.getString("status"), s.getString("analysismodel"), s.getString("receiverule")));
        // There is one JSON value per rates row, in row order, with each rate as typed (60, not
        // 60.00).
        assertEquals(List.of("{\"dept_0\":\"D1\",\"sharerate_1\":\"60\"}", "{\"dept_0\":\"D2\",\"sharerate_1\":\"40\"}"),
                QueryServiceHelper.query("pa_sharerulenew", "savesubflexdata.subvalue_tag as v", shareRule.toArray()).stream().map(r -> r.getString("v")).toList());

        // submit asks about the steps without sender conditions (the open card first, then the saved ones); yes submits
        Forms.invokeOperation(rule, "submit");
        // The step list is order-sensitive: changing which card is open at submit changes this
        // string.
        assertEquals("以下步骤未配置发送方条件，将适用于执行期间和组织的所有数据，是否确认提交？步骤：分摊;推导;推导2。",
                rule.getConfirms().get(0).message);
        Forms.answerConfirm(rule, MessageBoxResult.Yes);
        assertEquals("B", status("BR1"));
        Forms.invokeOperation(rule, "audit");
        assertEquals("C", status("BR1"));
        Forms.invokeOperation(rule, "unaudit");
        assertEquals("A", status("BR1"));

        // the loaded rule's generate step, opened in its card, was never trial-run: submit (confirmed for the allocation
        // step without sender conditions) saves the open step and is refused with the validator's message
        BaseView untried = list.showBill(64L);
        ((EntryGrid) untried.getControl("stepentry")).clickRow(2);
        BaseView generate = Forms.lastShown(untried);
        assertEquals("pa_generaterule", generate.getFormId());
        // The confirm is still asked because the allocation step has no sender conditions; the
        // refusal comes only after Yes.
        Forms.invokeOperation(untried, "submit");
        Forms.answerConfirm(untried, MessageBoxResult.Yes);
        // The submit's result is the last one recorded on the form.
        OperationResult refused = untried.getOperationResults().get(untried.getOperationResults().size() - 1);
        assertEquals("请先试运行规则脚本，成功运行后才允许提交。", refused.getAllErrorOrValidateInfo().get(0).getMessage());
        // A refused submit leaves both the rule and the generate rule's runstatus at A.
        assertEquals("A", status("BR64"));
        assertEquals("A", runStatus());

        // tried in pa_generatetry on org 101 in 202401, the step lets the rule submit from the same open form
        Forms.click(generate, "btnrun");
        BaseView tryRun = Forms.lastShown(generate);
        // 101 and 202401 are the only org and period loaded.
        Forms.pick(Forms.openF7(tryRun, "org", -1), 101L);
        Forms.setValue(tryRun, "startperiod", 202401L);
        Forms.setValue(tryRun, "limitsend", 10);
        // The run is finished by polling the progress bar. Runstatus is read only after that, with
        // errorinfo shown as the failure message.
        Forms.itemClick(tryRun, "btnexec");
        ((ProgressBar) tryRun.getControl("progressbarap")).poll();
        assertEquals("B", runStatus(), String.valueOf(tryRun.getModel().getValue("errorinfo")));
        // Submitted from the form opened before the trial run, without reopening it.
        Forms.invokeOperation(untried, "submit");
        Forms.answerConfirm(untried, MessageBoxResult.Yes);
        assertEquals("B", status("BR64"));

        // unsubmitted and its script edited in the card, the step saved on submit is untried again: refused
        Forms.invokeOperation(untried, "unsubmit");
        ((KingScriptEdit) generate.getShownForms().get(0).getControl("kingscripteditap")).setText("var plugin = null;");
        // Submit saves the edited step, which puts runstatus back to A, so the refusal repeats.
        Forms.invokeOperation(untried, "submit");
        Forms.answerConfirm(untried, MessageBoxResult.Yes);
        refused = untried.getOperationResults().get(untried.getOperationResults().size() - 1);
        assertEquals("请先试运行规则脚本，成功运行后才允许提交。", refused.getAllErrorOrValidateInfo().get(0).getMessage());
        assertEquals("A|A", status("BR64") + "|" + runStatus());

        // deleting it from the list removes its step rules of every type
        Forms.selectListRows(list, 64L);
        Forms.invokeOperation(list, "delete");
        assertNull(QueryServiceHelper.queryOne("pa_businessrule", "id", new QFilter[]{new QFilter("id", "=", 64L)}));
        assertNull(QueryServiceHelper.queryOne("pa_derivationrule", "id", new QFilter[]{new QFilter("id", "=", 61L)}));
        assertNull(QueryServiceHelper.queryOne("pa_sharerulenew", "id", new QFilter[]{new QFilter("id", "=", 62L)}));
        assertNull(QueryServiceHelper.queryOne("pa_generaterule", "id", new QFilter[]{new QFilter("id", "=", 63L)}));
    }

    /** The rule list, searched on the system and model (by name, as its filter panel offers them) and the org. */
    private static ListView list() {
        ListView list = Forms.openList("pa_businessrule");
        // The search is by name, not id, so these names must match those loaded for system 5 and
        // model 7.
        Forms.search(list, Map.of("analysissystem.name", List.of("体系"), "analysismodel.name", List.of("模型"), "useorg.id", List.of(101L)));
        return list;
    }

    /**
     * Reads generate rule 63 only, the step rule of rule 64.
     */
    private static String runStatus() {
        return QueryServiceHelper.queryOne("pa_generaterule", "runstatus", new QFilter[]{new QFilter("id", "=", 63L)}).getString("runstatus");
    }

    /**
     * Expects exactly one rule per number. queryOne gives null for a missing number, and getString
     * on it would throw.
     */
    private static String status(String number) {
        return QueryServiceHelper.queryOne("pa_businessrule", "status", new QFilter[]{new QFilter("number", "=", number)}).getString("status");
    }
}
