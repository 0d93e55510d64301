/*
 * Stand-in for the host class kd.bos.designer.botp.ConditionEdit: the plug-in of a condition editor form. The
 * caller passes "entitynumber", "treenodes" (the fields as a JSON TreeNode) and "formula" (a saved FilterCondition
 * JSON); the form has the filter grid "ffiltergrid", the fields tree "tv_fields", the expression field
 * "fexpression" and the buttons "btnok"/"btncancel". OK returns the filter condition (with its text) as JSON; when
 * "formula" is a CRFormula (a JSON with "expression"), the form edits that expression in "fexpression" and OK returns
 * the CRFormula as the platform serializes it (its description a text per language, here "zh_CN").
 */
package kd.bos.designer.botp;

import java.util.EventObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ConditionEdit extends AbstractFormPlugin implements TreeNodeClickListener {

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok", "btncancel");
        TreeView tree = getControl("tv_fields");
        tree.addTreeNodeClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter p = getView().getFormShowParameter();
        String nodes = (String) p.getCustomParam("treenodes");
        if (nodes != null && !nodes.isEmpty()) {
            TreeView tree = getControl("tv_fields");
            tree.deleteAllNodes();
            tree.addNode(SerializationUtils.fromJsonString(nodes, TreeNode.class));
        }
        FilterGrid grid = getControl("ffiltergrid");
        grid.setEntityNumber((String) p.getCustomParam("entitynumber"));
        String formula = (String) p.getCustomParam("formula");
        if (crFormula(formula) != null) {
            getModel().setValue("fexpression", crFormula(formula).getString("expression"));
        } else if (formula != null && formula.trim().startsWith("{")) {
            grid.SetValue(SerializationUtils.fromJsonString(formula, FilterCondition.class));
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("btncancel".equals(key)) {
            getView().close();
        } else if ("btnok".equals(key) && crFormula((String) getView().getFormShowParameter().getCustomParam("formula")) != null) {
            String expression = tranExpression((String) getModel().getValue("fexpression"));
            com.alibaba.fastjson.JSONObject formula = new com.alibaba.fastjson.JSONObject();
            formula.put("expression", expression);
            formula.put("description", java.util.Collections.singletonMap("zh_CN", expression));
            getView().returnDataToParent(formula.toJSONString());
            getView().close();
        } else if ("btnok".equals(key)) {
            FilterGrid grid = getControl("ffiltergrid");
            FilterCondition condition = grid.getFilterGridState().getFilterCondition();
            if (grid.getEntityNumber() != null && !condition.getFilterRow().isEmpty()) {
                FilterBuilder builder = new FilterBuilder(EntityMetadataCache.getDataEntityType(grid.getEntityNumber()), condition);
                builder.buildFilter(false);
                condition.setFilter(builder.getFilterObject().getFilter());
            }
            getView().returnDataToParent(SerializationUtils.toJsonString(condition));
            getView().close();
        }
    }

    private static com.alibaba.fastjson.JSONObject crFormula(String formula) {
        com.alibaba.fastjson.JSONObject json = formula != null && formula.trim().startsWith("{") ? com.alibaba.fastjson.JSON.parseObject(formula) : null;
        return json != null && json.containsKey("expression") ? json : null;
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        FormulaEditHelper.insertExpression(getView(), "tv_fields", "fexpression", String.valueOf(e.getNodeId()));
    }

    /** The expression as the condition stores it: the picked field keys are already its names, so it is kept trimmed. */
    protected String tranExpression(String expression) {
        return expression == null ? null : expression.trim();
    }
}
