/* Stand-in for the host class kd.bos.entity.report.DateTimeReportColumn: a report column of type date. */
package kd.bos.entity.report;

public class DateTimeReportColumn extends ReportColumn {

    public DateTimeReportColumn() {
        setFieldType("date");
    }
}
