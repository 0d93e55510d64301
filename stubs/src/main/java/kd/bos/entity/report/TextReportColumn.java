/* Stand-in for the host class kd.bos.entity.report.TextReportColumn: a report column of type text. */
package kd.bos.entity.report;

public class TextReportColumn extends ReportColumn {

    public TextReportColumn() {
        setFieldType("text");
    }
}
