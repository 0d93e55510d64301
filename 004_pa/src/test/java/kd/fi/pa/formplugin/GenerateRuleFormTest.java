package kd.fi.pa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.KingScriptEdit;
import kd.bos.form.control.ProgressBar;
import kd.bos.host.Forms;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Job 9: the generate step of a business rule is filled through its form (pa_generaterule): a data source and its
 * fields picked through the lookup and the field dialog, a model filter, a script typed into the embedded editor (an
 * empty one is refused first). Its try run (pa_generatetry) runs the script through the script engine on the model's
 * rows of the chosen org and period that pass the filter: the form shows those sender rows and the rows the script
 * generated, and the rule becomes tried. Reopened read-only, the editor is made read-only.
 */
class GenerateRuleFormTest {

    /** For each sender row: a row of dept "<org number from the data source>-<dept>" with a tenth of its amount. */
    private static final String SCRIPT = """
            import { GenerateRuleBaseScript, ScriptMapFunction } from "@scope/pa/kd/fi/pa/algox/script";
            var func = new ScriptMapFunction({ map: function (row, ctx) {
                var r = ctx.getResultRowMetaBuilder().create(row.copy());
                r.updateValue("dept", ctx.getCustomParam("orgs").get(r.getValue("org")) + "-" + r.getValue("dept"));
                r.updateValue("amount", r.getValue("amount").divide(new java.math.BigDecimal("10")));
                return r.getRowX();
            } });
            var plugin = new GenerateRuleBaseScript({ generate: function () {
                var proxy = this.getMapFunctionProxy();
                proxy.getContext().setResultRowMetaBuilder(this.getResultRowMetaBuilder());
                var orgs = new java.util.HashMap(), ds = this.getDataSourceDataSet("bos_org");
                while (ds.hasNext()) { var o = ds.next(); orgs.put(o.getLong("id"), o.getString("number")); }
                proxy.getContext().putCustomParam("orgs", orgs);
                return this.getModelDataSetX().map(proxy);
            } });
            """;

    @BeforeAll
    static void load() {
        Host.start(1L, 101L);
        String table = AllocatedModel.TABLE_NO_ACCOUNT;
        // Every row gets the same status values, so only org, period and amount tell the rows
        // apart in the try run.
        String row = "{\"id\": %d, \"org\": %d, \"period\": %d, \"dept\": \"%s\", \"amount\": %s, \"collectstatus\": 1, \"datastatus\": 0, \"del\": 0,"
                + " \"offstatus\": 0, \"operationstatus\": 0, \"situationtype\": 0}";
        // The five rows are chosen so each condition drops one: D3 is in the other period, D4 in
        // org 102, and D5 is below 5.00. Only D1 and D2 reach the script.
        Host.load("""
            {"metadata": {
              "pa_t409": {"type": "bill", "fields": {%s}},
              "pa_t409_d": {"type": "bill", "fields": {%s, "summaryid": "long", "sourceformid": "text", "sourcebillid": "long",
                            "execlogid": "long", "subexeclogid": "long", "execparentbillid": "long", "createstamp": "long"}}},
             "data": {
              "bos_org": [{"id": 101, "number": "O1", "name": "组织一"}, {"id": 102, "number": "O2", "name": "组织二"}],
              "bd_periodtype": [{"id": 1, "number": "M", "name": "月"}],
              "bd_period": [{"id": 202401, "number": "202401", "periodtype": 1, "periodyear": 2024, "periodnumber": 1,
                             "begindate": "2024-01-01", "enddate": "2024-01-31"},
                            {"id": 202402, "number": "202402", "periodtype": 1, "periodyear": 2024, "periodnumber": 2,
                             "begindate": "2024-02-01", "enddate": "2024-02-29"}],
              "bos_entityobject": [{"id": "bos_org", "number": "bos_org", "name": "组织", "pkfieldtype": 1, "modeltype": "BaseFormModel", "tablename": "t_bos_org"},
                                   {"id": "bd_period", "number": "bd_period", "name": "期间", "pkfieldtype": 1, "modeltype": "BaseFormModel", "tablename": "t_bd_period"}],
              "pa_anasystemsetting": [{"id": 5, "number": "S1", "name": "体系"}],
              "pa_dimension": [{"id": 11, "number": "org", "name": "组织", "dimensiontype": "1", "dimensionsource": "bos_org"},
                               {"id": 12, "number": "period", "name": "期间", "dimensiontype": "1", "dimensionsource": "bd_period"},
                               {"id": 14, "number": "dept", "name": "部门", "dimensiontype": "3"}],
              "pa_measure": [{"id": 21, "number": "amount", "name": "金额", "measuretype": "1", "precision": 2}],
              "pa_analysismodel": [{"id": 7, "number": "M1", "name": "模型", "analysis_system": 5, "tablenumber": "t409", "periodtype": 1,
                 "dimension_entry": [{"dimension": 11, "necessity_dim": "0"}, {"dimension": 12, "necessity_dim": "1"}, {"dimension": 14}],
                 "measure_entry": [{"measure": 21}]}],
              "pa_t409": [%s, %s, %s, %s, %s]}}
            """.formatted(table, table, row.formatted(9001, 101, 202401, "D1", "10.00"), row.formatted(9002, 101, 202401, "D2", "7.00"),
                row.formatted(9003, 101, 202402, "D3", "5.00"), row.formatted(9004, 102, 202401, "D4", "3.00"),
                row.formatted(9005, 101, 202401, "D5", "2.00")));
    }

    @Test
    void aGenerateStepIsFilledAndItsTryRunShowsTheScriptsRows() {
        // the business rule opens its generate step as it does for a step of type C
        FormShowParameter p = new kd.bos.bill.BillShowParameter();
        p.setFormId("pa_generaterule");
        p.setCustomParam("analysissystem", 5L);
        p.setCustomParam("analysismodel", 7L);
        p.setCustomParam("showTBMain", Boolean.FALSE);
        p.setCustomParam("showSource", "pa_businessrule");
        // false opens the step editable; the reopen sets it true to get the read-only editor.
        p.setCustomParam("showEnable", Boolean.FALSE);
        p.setCustomParam("name", "定制生成");
        p.setCustomParam("createorg", 101L);
        BaseView rule = Forms.open(p);
        Forms.setValue(rule, "number", "GR1");

        // a data source row: the entity picked in the lookup, then its fields ticked in the field dialog
        int row = Forms.addRow(rule, "entryentity");
        ListView sources = Forms.openF7(rule, "datasource", row);
        // Picking the entity opens pa_datasourceselectfield as the last shown form.
        Forms.pick(sources, "bos_org");
        BaseView fields = Forms.lastShown(rule);
        assertEquals("pa_datasourceselectfield", fields.getFormId());
        List<DynamicObject> fieldRows = fields.getModel().getEntryEntity("entryentity");
        List<String> codes = fieldRows.stream().map(f -> f.getString("fieldcode")).toList();
        ((EntryGrid) fields.getControl("entryentity")).tickRows(codes.indexOf("id"), codes.indexOf("number"));
        Forms.click(fields, "btnok");
        assertEquals("bos_org", ((DynamicObject) rule.getModel().getValue("datasource", row)).getString("number"));
        assertEquals("id,number", rule.getModel().getValue("datafield_tag", row));

        // the rule sends the model's rows of at least 5.00
        FilterCondition atLeast5 = new FilterCondition();
        atLeast5.setFilterRow(new ArrayList<>(List.of(new SimpleFilterRow("amount", "86", "5"))));
        ((FilterGrid) rule.getControl("modelfiletap")).getFilterGridState().setFilterCondition(atLeast5);

        // the try run saves first: with the editor still empty, the save is refused
        BaseView editor = child(rule, "kingscriptframe");
        Forms.click(rule, "btnrun");
        assertEquals(List.of("规则脚本不能为空。"), rule.getMessages("tip"));
        ((KingScriptEdit) editor.getControl("kingscripteditap")).setText(SCRIPT);
        Forms.click(rule, "btnrun");
        BaseView tryRun = Forms.lastShown(rule);
        assertEquals("pa_generatetry", tryRun.getFormId());

        // org 101 (picked in its lookup), period 202401, at most 10 sender rows
        Forms.pick(Forms.openF7(tryRun, "org", -1), 101L);
        Forms.setValue(tryRun, "startperiod", 202401L);
        Forms.setValue(tryRun, "limitsend", 10);
        Forms.itemClick(tryRun, "btnexec");
        ((ProgressBar) tryRun.getControl("progressbarap")).poll();
        assertEquals("执行成功。", tryRun.getModel().getValue("errorinfo"));

        // sender rows: the model's rows of org 101 in 202401 of at least 5.00; generated rows: the script's, a tenth of each
        assertEquals(Map.of("D1", new BigDecimal("10.00"), "D2", new BigDecimal("7.00")), shown(tryRun, "senddatapanel"));
        // "O1-" comes from the bos_org data source (101 → O1), and each amount is divided by 10:
        // 10.00 → 1.00, 7.00 → 0.70.
        assertEquals(Map.of("O1-D1", new BigDecimal("1.00"), "O1-D2", new BigDecimal("0.70")), shown(tryRun, "datalistpanel"));
        DynamicObject stored = QueryServiceHelper.queryOne("pa_generaterule", "id, runstatus, script_context_tag",
                new QFilter("number", "=", "GR1").toArray());
        assertEquals("B", stored.getString("runstatus"));
        // The script is stored exactly as typed and handed back unchanged on reopen.
        assertEquals(SCRIPT, stored.getString("script_context_tag"));

        // a submitted business rule shows the step read-only: the editor gets the stored script and is told not to edit
        p.setCustomParam("showEnable", Boolean.TRUE);
        ((kd.bos.bill.BillShowParameter) p).setPkId(stored.getLong("id"));
        BaseView readOnly = child(Forms.open(p), "kingscriptframe");
        assertEquals(SCRIPT, readOnly.getFormShowParameter().getCustomParam("scriptContext"));
        ((KingScriptEdit) readOnly.getControl("kingscripteditap")).action("getCodeEditorConfig", null);
        // The editor's config answer is the last client call; editEnable=false is what makes it
        // read-only.
        assertEquals("kingscripteditap.setCodeEditorConfig[[{editEnable=false}]]", readOnly.getClientCalls().get(readOnly.getClientCalls().size() - 1));
    }

    /** The last form a view shows in this container. */
    private static BaseView child(BaseView view, String container) {
        // The loop keeps the last match, so the newest form in the container wins; assertNotNull
        // fails if the container shows none.
        BaseView shown = null;
        for (BaseView v : view.getShownForms()) {
            shown = container.equals(v.getFormShowParameter().getOpenStyle().getTargetKey()) ? v : shown;
        }
        assertNotNull(shown, container);
        return shown;
    }

    /** Dept -> amount of the rows of the list the try form shows in a panel. */
    private static Map<String, BigDecimal> shown(BaseView tryRun, String panel) {
        ListView list = (ListView) child(tryRun, panel);
        Map<String, BigDecimal> rows = new HashMap<>();
        for (DynamicObject r : list.getListData()) {
            // Read through toString, then set to scale 2 so 1.0 and 1.00 compare equal in the map.
            // A later row with the same dept replaces the earlier one.
            rows.put(r.getString("dept"), new BigDecimal(r.get("amount").toString()).setScale(2));
        }
        return rows;
    }
}
