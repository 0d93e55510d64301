/* Stand-in for the host interface kd.bos.report.IReportView: the view of a report form. */
package kd.bos.report;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;

public interface IReportView extends IFormView {

    ReportQueryParam getQueryParam();

    /** Runs the report's query again with the current filter values. */
    void refresh();
}
