/* Stand-in for the host class kd.bos.report.filter.ReportFilter: the filter panel of a report form (its fields are the form's head). */
package kd.bos.report.filter;

import kd.bos.form.control.Control;

public class ReportFilter extends Control {
}
