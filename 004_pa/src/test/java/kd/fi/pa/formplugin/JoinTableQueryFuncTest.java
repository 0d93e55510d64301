/*
 * Drives the factor form pa_sharefactor and the dialogs it opens through the Forms helper. Each
 * dialog is fetched with Forms.lastShown right after the click that opens it, so the steps must
 * run in this order. The function dialog is filled in stages: source bills, relation, filter, then
 * the dimension and measure mappings, each written back into the function view's model. One map of
 * per-dept sums is checked twice, against the try report and against the factor rows saved after
 * the import, so the preview and the stored result must agree. pickField is the shared way to
 * choose a field in the field-select dialog that several buttons open.
 */
package kd.fi.pa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.host.Forms;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.report.ReportView;

/**
 * Job 18: a factor's value function (pa_jointablequeryfunc) set up through its dialogs: two source bills, their
 * relation (pa_jointablerelation, fields picked in pa_entityfieldselect), a filter on the sales bill
 * (pa_jointableqfitler), the dept dimension mapped to the mapping bill's dept and the measure to the sales amount.
 * Without a relation row the function is refused. The try report (pa_jointabletryresult) and then the factor's rows
 * filled by the function hold the filtered sales summed per dept: G1 = 100 + 50, G2 = 30 + 20 (CC2's 999 is not
 * audited and filtered out).
 */
class JoinTableQueryFuncTest {

    @Test
    void joinOfTwoSourceBillsFillsTheFactorRows() {
        // The host must be started before Host.load and before any form is opened.
        Host.start(1L, 101L);
        // Only the two source entities get metadata; the rest is loaded as data. The mapping rows
        // send CC2 and CC3 both to G2, which is what puts 30 and 20 into one G2 sum. S4 is the
        // only sales row whose billstatus is not C.
        Host.load("""
            {"metadata": {
              "pa_srcsale": {"type": "bill", "fields": {"billno": {"type": "text", "name": "单号"}, "costcenter": {"type": "text", "name": "成本中心"},
                             "billstatus": {"type": "text", "name": "状态"}, "amount": {"type": "decimal", "name": "金额"}}},
              "pa_srcdept": {"type": "basedata", "fields": {"number": {"type": "text", "name": "编码"}, "costcenter": {"type": "text", "name": "成本中心"},
                             "dept": {"type": "text", "name": "部门"}}}},
             "data": {
              "bos_entityobject": [{"id": "bd_period", "number": "bd_period"}, {"id": "pa_srcsale", "number": "pa_srcsale", "name": "销售单"},
                                   {"id": "pa_srcdept", "number": "pa_srcdept", "name": "成本中心对照"}],
              "pa_srcsale": [{"id": 1, "billno": "S1", "costcenter": "CC1", "billstatus": "C", "amount": 100}, {"id": 2, "billno": "S2", "costcenter": "CC1", "billstatus": "C", "amount": 50},
                             {"id": 3, "billno": "S3", "costcenter": "CC2", "billstatus": "C", "amount": 30}, {"id": 4, "billno": "S4", "costcenter": "CC2", "billstatus": "A", "amount": 999},
                             {"id": 5, "billno": "S5", "costcenter": "CC3", "billstatus": "C", "amount": 20}],
              "pa_srcdept": [{"id": 11, "number": "M1", "costcenter": "CC1", "dept": "G1"}, {"id": 12, "number": "M2", "costcenter": "CC2", "dept": "G2"},
                             {"id": 13, "number": "M3", "costcenter": "CC3", "dept": "G2"}],
              "pa_anasystemsetting": [{"id": 5, "number": "S1", "name": "体系", "enable": "1"}],
              "pa_dimension": [{"id": 1000000000012, "number": "period", "name": "期间", "dimensiontype": "4", "dimensionsource": "bd_period", "system": 5},
                               {"id": 1000000000014, "number": "dept", "name": "部门", "dimensiontype": "3", "system": 5}],
              "pa_analysismodel": [{"id": 1000000000007, "number": "M1", "name": "模型", "analysis_system": 5, "tablenumber": "t181", "enable": "1",
                 "dimension_entry": [{"dimension": 1000000000012, "necessity_dim": "1"}, {"dimension": 1000000000014}]}]}}
            """);
        BaseView form = Forms.openForm("pa_sharefactor");
        Forms.setValue(form, "analysis_system", 5L);
        Forms.setValue(form, "analysis_model", 1000000000007L);
        Forms.setValue(form, "number", "SF1");
        Forms.setValue(form, "name", "销售额");
        Forms.setValue(form, "factortype", "1");
        // Only the dept dimension is picked, so the function's dimension entry has a single row;
        // that is why row 0 is clicked for the dept mapping further down.
        Forms.setValue(form, "dimension", new Long[] {1000000000014L});
        ((LargeTextEdit) form.getControl("jointablequeryfunc")).detailClick(null);
        BaseView func = Forms.lastShown(form);
        Forms.setValue(func, "sourcebill", new Object[] {"pa_srcsale", "pa_srcdept"});
        Forms.click(func, "btnok");
        // With source bills but no relation row, OK is refused with this tip, and the same func
        // view stays in use for the steps below.
        assertEquals(List.of("请至少输入一行关联条件数据。"), func.getMessages("tip"));

        // the relation: sales cost center = mapping cost center
        Forms.click(func, "jointablerelation");
        BaseView relation = Forms.lastShown(func);
        // The index returned by addRow is passed to every setValue so that the values land on the
        // new row.
        int r = Forms.addRow(relation, "entryentity");
        Forms.setValue(relation, "leftbill", "pa_srcsale", r);
        Forms.setValue(relation, "condition", "=", r);
        Forms.setValue(relation, "rightbill", "pa_srcdept", r);
        // Each field button opens its own field dialog, which pickField fetches at once; left and
        // right both pick costcenter, one per bill.
        Forms.click(relation, "leftfield");
        pickField(relation, "costcenter");
        Forms.click(relation, "rightfield");
        pickField(relation, "costcenter");
        Forms.click(relation, "btnok");
        // The relation comes back as text built from the bills' names in bos_entityobject and the
        // fields' names in the metadata, joined by '.' and the condition, with ';' closing the
        // row.
        assertEquals("销售单.成本中心=成本中心对照.成本中心;", func.getModel().getValue("jointablerelation"));

        // only audited sales
        ((EntryGrid) func.getControl("entryentityfilter")).clickRow(0);
        Forms.click(func, "filterdesc");
        BaseView filter = Forms.lastShown(func);
        FilterCondition audited = new FilterCondition();
        audited.setFilterRow(new ArrayList<>(List.of(new SimpleFilterRow("billstatus", "83", "C"))));
        ((FilterGrid) filter.getControl("filtergridap")).getFilterGridState().setFilterCondition(audited);
        Forms.click(filter, "btnok");

        // Row 0 of the mapping entry gets the mapping bill, so dept is read from pa_srcdept
        // through the relation.
        Forms.setValue(func, "mapbill", "pa_srcdept", 0);
        ((EntryGrid) func.getControl("entryentitydimension")).clickRow(0);
        Forms.click(func, "billfield");
        pickField(func, "dept");
        ((EntryGrid) func.getControl("entryentitymeasure")).clickRow(0);
        Forms.click(func, "measuremapbillfield");
        pickField(func, "amount");

        // Worked sums: G1 = S1 100 + S2 50 = 150; G2 = S3 30 (CC2) + S5 20 (CC3) = 50. Scale 2
        // matters because BigDecimal.equals compares scale, so 150 and 150.00 would differ.
        Map<String, BigDecimal> sums = Map.of("G1", new BigDecimal("150.00"), "G2", new BigDecimal("50.00"));
        Forms.click(func, "btntest");
        Map<String, BigDecimal> tried = new TreeMap<>();
        for (Row row : ((ReportView) Forms.lastShown(func)).getRows()) {
            // Each try-report row carries the dept and the summed value in _value. setScale(2)
            // brings the value to the expected scale and would throw if rounding were needed.
            tried.put(row.getString("dept"), row.getBigDecimal("_value").setScale(2));
        }
        assertEquals(sums, tried);
        Forms.click(func, "btnok");
        // After OK the factor field shows the source bills' names joined by a comma, in the order
        // they were picked.
        assertEquals("销售单,成本中心对照", form.getModel().getValue("jointablequeryfunc"));

        // the factor's rows filled by the function
        Forms.invokeOperation(form, "save");
        // The child grid's page id is kept in the form's page cache under factorChildPage, and the
        // view is reached through the form.
        BaseView grid = (BaseView) form.getView(form.getPageCache().get("factorChildPage"));
        Forms.itemClick(grid, "tbmain", "tbfuncimportdata");
        // The second save stores the imported rows that the query below reads back.
        Forms.invokeOperation(form, "save");
        Map<String, BigDecimal> rows = new TreeMap<>();
        // Each entry row's value_pks_tag must be just the dept value for the rows to match the
        // same map as the try report.
        for (DynamicObject row : Host.query("pa_sharefactor", "share_factor_entry.value_pks_tag k, share_factor_entry.value v")) {
            rows.put(row.getString("k"), row.getBigDecimal("v").setScale(2));
        }
        assertEquals(sums, rows);
    }

    /** Picks a field in the field dialog the view just opened. */
    private static void pickField(BaseView view, String key) {
        BaseView pick = Forms.lastShown(view);
        // Fails at once if the click opened some other form.
        assertEquals("pa_entityfieldselect", pick.getFormId());
        // Scans every row and selects each one whose fieldkey matches; if none matches, nothing is
        // selected and OK is still clicked.
        for (int i = 0; i < pick.getModel().getEntryRowCount("entryentity"); i++) {
            if (key.equals(pick.getModel().getValue("fieldkey", i))) {
                ((EntryGrid) pick.getControl("entryentity")).selectRows(new int[] {i}, i);
            }
        }
        Forms.click(pick, "btnok");
    }
}
