/* Stand-in for the host class kd.bos.entity.report.ComboReportColumn: a report column of type combo. */
package kd.bos.entity.report;

public class ComboReportColumn extends ReportColumn {

    public ComboReportColumn() {
        setFieldType("combo");
    }
}
