/* Stand-in for the host class kd.bos.entity.report.AbstractReportTreeDataPlugin: gives a report tree its nodes. */
package kd.bos.entity.report;

import java.util.List;

import kd.bos.entity.tree.TreeNode;

public abstract class AbstractReportTreeDataPlugin {

    private ReportQueryParam queryParam;

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }

    /** The children of a node (nodeId null: the roots). */
    public abstract List<TreeNode> query(ReportQueryParam queryParam, String nodeId) throws Throwable;
}
