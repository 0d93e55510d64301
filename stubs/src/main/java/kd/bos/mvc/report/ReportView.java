/*
 * Stand-in for the host class kd.bos.mvc.report.ReportView: a report form's view. A query fills the
 * ReportQueryParam's filter with the form's head values (and the show parameter's custom parameters), asks the form
 * plug-ins (verifyQuery, beforeQuery), runs the list data plug-in (metadata "listdataplugin": query, getColumns) and
 * the tree data plug-in ("treedataplugin") for the tree "reporttreeap", keeps the rows and columns, then afterQuery.
 */
package kd.bos.mvc.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.AbstractReportTreeDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.base.BaseView;
import kd.bos.report.IReportView;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.ReportTree;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class ReportView extends BaseView implements IReportView {

    private ReportQueryParam queryParam = new ReportQueryParam();
    private final List<Row> rows = new ArrayList<>();
    private List<AbstractReportColumn> columns = new ArrayList<>();
    private Object selectedObj;

    @Override
    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    /** Called when the report form has opened. */
    public void initReport() {
        refresh();
    }

    /** The user picks a node of the report tree: the list is queried for it. */
    public void selectTreeNode(Object node) {
        this.selectedObj = node;
        refresh();
    }

    @Override
    public void refresh() {
        ReportQueryParam param = new ReportQueryParam();
        if (showParameter instanceof ReportShowParameter && ((ReportShowParameter) showParameter).getQueryParam() != null) {
            param.getCustomParam().putAll(((ReportShowParameter) showParameter).getQueryParam().getCustomParam());
        }
        FilterInfo filter = param.getFilter();
        DynamicObject head = model.getDataEntity();
        for (IDataEntityProperty p : model.getDataEntityType().getProperties()) {
            if (p instanceof kd.bos.entity.property.MulBasedataProp) {
                // a multi-select filter field gives the objects picked, not its link rows
                DynamicObjectCollection picked = new DynamicObjectCollection();
                head.getDynamicObjectCollection(p.getName()).forEach(link -> picked.add(link.getDynamicObject("fbasedataid")));
                filter.addFilterItem(p.getName(), picked);
            } else if (!(p instanceof EntryProp) && p != model.getDataEntityType().getPrimaryKey()) {
                filter.addFilterItem(p.getName(), head.get(p.getName()));
            }
        }
        queryParam = param;
        for (IFormPlugin p : plugins) {
            if (p instanceof AbstractReportFormPlugin && !((AbstractReportFormPlugin) p).verifyQuery(param)) {
                return;
            }
        }
        for (IFormPlugin p : plugins) {
            if (p instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) p).beforeQuery(param);
            }
        }
        try {
            String tree = formMeta.getString("treedataplugin");
            if (tree != null) {
                AbstractReportTreeDataPlugin treePlugin = (AbstractReportTreeDataPlugin) newInstance(tree);
                treePlugin.setQueryParam(param);
                ReportTree control = getControl("reporttreeap");
                control.setNodes(treePlugin.query(param, null));
            }
            String list = formMeta.getString("listdataplugin");
            rows.clear();
            if (list != null) {
                AbstractReportListDataPlugin listPlugin = (AbstractReportListDataPlugin) newInstance(list);
                listPlugin.setQueryParam(param);
                Object sel = selectedObj instanceof TreeNode ? ((TreeNode) selectedObj).getId() : selectedObj;
                try (DataSet ds = listPlugin.query(param, sel)) {
                    if (ds != null) {
                        for (Row r : ds) {
                            rows.add(r);
                        }
                    }
                }
                columns = listPlugin.getColumns(new ArrayList<>());
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        for (IFormPlugin p : plugins) {
            if (p instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) p).afterQuery(param);
            }
        }
    }

    private static Object newInstance(String className) throws ReflectiveOperationException {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    /** The rows of the last query. */
    public List<Row> getRows() {
        return rows;
    }

    public List<AbstractReportColumn> getColumns() {
        return columns;
    }
}
