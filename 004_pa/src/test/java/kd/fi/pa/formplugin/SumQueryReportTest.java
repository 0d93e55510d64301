package kd.fi.pa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.host.Forms;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportTree;

/**
 * Job 16: the allocation summary report pa_sumquery (SumQueryReportFormDataPlugin, SumQueryReportListDataPlugin,
 * SumQueryReportTreeDataPlugin) on step SR1 of BR1's run: per dept the value before, sent, received and after
 * (before - sent + received = after); searching without an org is refused with the report's message.
 */
class SumQueryReportTest extends AllocatedModel {

    /** "dept before sent received after" per row, at the measure's precision. */
    private static List<String> rows(ReportView report) {
        List<String> rows = new ArrayList<>();
        for (Row r : report.getRows()) {
            rows.add(r.getString("dept") + " " + money(r, "report_beforeallocation") + " " + money(r, "report_send") + " "
                    + money(r, "report_receive") + " " + money(r, "report_afterallocation"));
        }
        return rows;
    }

    private static BigDecimal money(Row r, String field) {
        // setScale(2) with no rounding mode throws ArithmeticException on a value with more than
        // two nonzero decimals. A report value finer than the measure's precision fails the test.
        return r.getBigDecimal(field).setScale(2);
    }

    @Test
    void allocationStepShowsBeforeSentReceivedAndAfterPerReceiver() {
        ReportView report = (ReportView) Forms.openForm("pa_sumquery");
        Forms.pick(Forms.openF7(report, "analysismodel", -1), 7L);
        Forms.pick(Forms.openF7(report, "businessrule", -1), 41L);
        Forms.pick(Forms.openF7(report, "rulestep", -1), 31L);
        // the step's measure and the rule's latest run (its batch and period) are filled in
        assertEquals("amount", ((DynamicObject) report.getModel().getValue("measure")).getString("number"));
        assertEquals(String.valueOf(runLog.getId()), report.getModel().getValue("execlogid"));
        Forms.searchReport(report);
        // Only the newest error message is checked; earlier ones may stay in the list.
        assertEquals("请选择组织。", report.getMessages("error").get(report.getMessages("error").size() - 1));
        assertEquals(List.of(), report.getRows());

        Forms.pick(Forms.openF7(report, "org", -1), ORG);
        Forms.searchReport(report);
        // D0 had 10.00 and sent half of it; each receiver got a quarter of the 5.00
        List<String> all = List.of("D0 10.00 5.00 0.00 5.00", "D1 0.00 0.00 1.25 1.25", "D2 0.00 0.00 1.25 1.25",
                "D3 0.00 0.00 1.25 1.25", "D4 0.00 0.00 1.25 1.25");
        assertEquals(all, rows(report));
        assertEquals(List.of("dept", "report_beforeallocation", "report_send", "report_receive", "report_afterallocation"),
                report.getColumns().stream().map(AbstractReportColumn::getFieldKey).collect(Collectors.toList()));
        // the account tree holds the model's account; picking it gives the same rows
        ReportTree tree = report.getControl("reporttreeap");
        // Node -1 is the tree's root; the model's account comes under it.
        assertEquals(List.of("-1 科目", "601 费用"), tree.getNodes().stream().map(n -> n.getId() + " " + n.getText()).collect(Collectors.toList()));
        // Index 1 is the account node 601, not the root.
        report.selectTreeNode(tree.getNodes().get(1));
        assertEquals(all, rows(report));
    }
}
