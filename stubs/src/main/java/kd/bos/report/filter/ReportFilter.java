/* Stand-in for the host class kd.bos.report.filter.ReportFilter: the filter panel of a report form; search runs the report's query. */
package kd.bos.report.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.container.Container;
import kd.bos.report.IReportView;

public class ReportFilter extends Container {

    private String title;
    private Object reportFilterFieldConfig;
    private List<String> defaultHiddenFields = new ArrayList<>();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Object getReportFilterFieldConfig() {
        return reportFilterFieldConfig;
    }

    public void setReportFilterFieldConfig(Object config) {
        this.reportFilterFieldConfig = config;
    }

    public List<String> getDefaultHiddenFields() {
        return defaultHiddenFields;
    }

    public void setDefaultHiddenFields(List<String> fields) {
        this.defaultHiddenFields = fields == null ? new ArrayList<>() : fields;
    }

    /** The user presses search: the report queries with the current filter values. */
    public void search() {
        ((IReportView) view).refresh();
    }
}
