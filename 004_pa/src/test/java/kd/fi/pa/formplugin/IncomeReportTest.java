/*
 * Builds its host and data inside the one test, then drives two forms in sequence. It fills and
 * saves the definition, picks that saved definition in the report by its primary key, sets org and
 * period, and runs the query. Each report row is flattened to its label followed by the D1 and D2
 * values, so the whole result is checked with one list comparison. The helpers build model table
 * rows as JSON, drive the formula editor, and print values without trailing zeros.
 */
package kd.fi.pa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Forms;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.report.ReportView;

/**
 * Job 26: an income-indicator definition pa_income_define (PaIncomeDefineEditFormPlugin) takes the first system, model
 * and its account dimension, gets the column dimension dept picked in its lookup and row formulas over account numbers
 * written in pa_expression, and is saved; the report pa_incomereport (PaIncomeReportPlugin, PaIncomeReportListPlugin)
 * computes each formula per dept from the model table's rows of the chosen org and period. A report queried without
 * its definition, org and period is refused.
 */
class IncomeReportTest {

    /**
     * The ten rows include org 102, period 202402 and a collectstatus 1 row, all of which the
     * expected figures leave out.
     */
    @Test
    void indicatorsFromTheModelTable() {
        Host.start(1L, 101L);
        Host.load("""
            {"metadata": {"pa_t261": {"type": "bill", "fields": {"org": "basedata:bos_org", "period": "basedata:bd_period",
                "account": "basedata:bd_accountview", "dept": "text", "amount": "decimal", "collectstatus": "long"}}},
             "data": {
              "bos_org": [{"id": 101, "number": "O1"}, {"id": 102, "number": "O2"}],
              "bd_period": [{"id": 202401, "number": "202401"}, {"id": 202402, "number": "202402"}],
              "bos_entityobject": [{"id": "bos_org", "number": "bos_org"}, {"id": "bd_period", "number": "bd_period"},
                                   {"id": "bd_accountview", "number": "bd_accountview"}],
              "bd_accountview": [{"id": 1, "number": "6001", "name": "主营业务收入"}, {"id": 2, "number": "6051", "name": "其他业务收入"},
                                 {"id": 3, "number": "6401", "name": "主营业务成本"}, {"id": 4, "number": "6602", "name": "管理费用"}],
              "pa_anasystemsetting": [{"id": 5, "number": "S1", "name": "体系", "enable": "1"}],
              "pa_dimension": [{"id": 11, "number": "org", "name": "组织", "dimensiontype": "1", "dimensionsource": "bos_org"},
                               {"id": 12, "number": "period", "name": "期间", "dimensiontype": "1", "dimensionsource": "bd_period"},
                               {"id": 13, "number": "account", "name": "科目", "dimensiontype": "1", "dimensionsource": "bd_accountview"},
                               {"id": 14, "number": "dept", "name": "部门", "dimensiontype": "3"}],
              "pa_measure": [{"id": 21, "number": "amount", "name": "金额"}],
              "pa_analysismodel": [{"id": 7, "number": "M1", "name": "模型", "analysis_system": 5, "tablenumber": "t261", "enable": "1",
                 "measure_entry": [{"measure": 21}],
                 "dimension_entry": [{"dimension": 11, "necessity_dim": "0"}, {"dimension": 12, "necessity_dim": "1"},
                                     {"dimension": 13, "necessity_dim": "2"}, {"dimension": 14}]}],
              "pa_t261": [%s, %s, %s, %s, %s, %s, %s, %s, %s, %s]}}
            """.formatted(row(1, 101, 202401, 1, "D1", 100, 0), row(2, 101, 202401, 2, "D1", 20, 0), row(3, 101, 202401, 3, "D1", 90, 0),
                row(4, 101, 202401, 1, "D2", 50, 0), row(5, 101, 202401, 3, "D2", 40, 0), row(6, 101, 202401, 4, "D1", 7, 0),
                row(7, 102, 202401, 1, "D1", 999, 0), row(8, 101, 202402, 1, "D1", 999, 0), row(9, 101, 202401, 1, "D1", 120, 1),
                row(10, 101, 202401, 2, "D2", 30, 0)));

        BaseView define = Forms.openForm("pa_income_define");
        // Opening the form fills system 5, model 7 and the model's account dimension 13 before
        // anything is set.
        assertEquals(List.of(5L, 7L, 13L), List.of(define.getModel().getValue("analysis_system_id"), define.getModel().getValue("analysismodel_id"),
                define.getModel().getValue("dimension_id")));
        Forms.setValue(define, "number", "SR1");
        Forms.setValue(define, "name", "收入指标");
        Forms.setValue(define, "measure", 21L);
        // The toolbar item opens a lookup, and picking 14 makes dept the column dimension, which
        // gives the D1 and D2 columns.
        Forms.itemClick(define, "advcontoolbarap1", "adddim");
        Forms.pick((kd.bos.mvc.list.ListView) Forms.lastShown(define), 14L);
        // The formulas go to rows 0, 4, 10 and 11 of row_entry, and the report is expected to show
        // only these four lines.
        formula(define, 0, "6001 + 6051");
        formula(define, 4, "6401+6602");
        formula(define, 10, "6001+6051-6401");
        formula(define, 11, "(6001+6051-6401)/(6001+6051)*100");
        OperationResult saved = Forms.invokeOperation(define, "save");
        assertTrue(saved != null && saved.isSuccess(), define.getMessages().toString());

        ReportView report = (ReportView) Forms.openForm("pa_incomereport");
        // The tip names the three filters the report needs; here it appears before any of them is
        // set.
        assertEquals(List.of("请选择过滤条件：报表定义,期间,组织。"), report.getMessages("tip"));
        // Picking the saved definition by its primary key fills the report's model, 7, from it.
        Forms.pick(Forms.openF7(report, "income", 0), define.getModel().getDataEntity().getPkValue());
        assertEquals(7L, report.getModel().getValue("analysismodel_id"));
        Forms.setValue(report, "org", 101L);
        Forms.setValue(report, "period", 202401L);
        Forms.searchReport(report);
        // D1: income 100 + 20, cost 90 + 7; D2: income 50 + 30, cost 40 + 0, as D2 has no 6602 rows (other orgs, periods,
        // accounts and summary rows left out)
        List<String> lines = new ArrayList<>();
        for (Row r : report.getRows()) {
            lines.add(r.get(0) + " " + value(r, "D1") + " " + value(r, "D2"));
        }
        // Gross profit is income minus 6401 only: D1 120 − 90 = 30 and D2 80 − 40 = 40. The margin
        // is then 30 / 120 × 100 = 25 and 40 / 80 × 100 = 50.
        assertEquals(List.of("净销售收入 120 80", "销售成本 97 40", "销售毛利 30 40", "销售毛利率 25 50"), lines);
    }

    /**
     * The collect argument becomes collectstatus; only row 9 uses 1.
     */
    private static String row(long id, long org, long period, long account, String dept, int amount, int collect) {
        return "{\"id\": %d, \"org\": %d, \"period\": %d, \"account\": %d, \"dept\": \"%s\", \"amount\": %d, \"collectstatus\": %d}"
                .formatted(id, org, period, account, dept, amount, collect);
    }

    /** The user opens a row's formula editor, types the formula and confirms it. */
    private static void formula(BaseView define, int row, String text) {
        ((EntryGrid) define.getControl("row_entry")).clickCell("button", row);
        // The editor is the last form the definition showed after the cell click. Its expression
        // is typed, and btnok confirms it.
        BaseView editor = Forms.lastShown(define);
        Forms.setValue(editor, "fexpression", text);
        Forms.click(editor, "btnok");
    }

    private static String value(Row r, String column) {
        // stripTrailingZeros alone would turn 120 into 1.2E+2; toPlainString prints 120, and 25.00
        // becomes 25.
        return ((BigDecimal) r.get(column)).stripTrailingZeros().toPlainString();
    }
}
