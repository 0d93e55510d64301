/*
 * Wraps a report's filter. create copies the key, title, view, model, field config, hidden fields
 * and items into a new instance. search runs the normal query but shows any exception as a tip
 * through ViewHelper.
 */
package kd.fi.pa.common;

import kd.bos.report.filter.ReportFilter;

/**
 * 报表过滤栏：替换报表的标准过滤控件，查询出错时以提示显示在界面上，而不是抛出。
 */
public class PAReportFilter extends ReportFilter {

    public static PAReportFilter create(ReportFilter reportFilter) {
        PAReportFilter filter = new PAReportFilter();
        filter.setKey(reportFilter.getKey());
        filter.setTitle(reportFilter.getTitle());
        filter.setView(reportFilter.getView());
        filter.setModel(reportFilter.getModel());
        filter.setReportFilterFieldConfig(reportFilter.getReportFilterFieldConfig());
        filter.setDefaultHiddenFields(reportFilter.getDefaultHiddenFields());
        // addAll puts the same item objects into the new filter's own list, so both filters share
        // them.
        filter.getItems().addAll(reportFilter.getItems());
        return filter;
    }

    @Override
    public void search() {
        try {
            super.search();
        } catch (Exception e) {
            ViewHelper.showTip(getView(), e);
        }
    }
}
