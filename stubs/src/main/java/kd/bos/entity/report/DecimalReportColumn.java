/* Stand-in for the host class kd.bos.entity.report.DecimalReportColumn: a report column of type decimal. */
package kd.bos.entity.report;

public class DecimalReportColumn extends ReportColumn {

    public DecimalReportColumn() {
        setFieldType("decimal");
    }
}
