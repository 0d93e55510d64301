/*
 * Filters tree clicks for the income rule's condition editor. A click on the node whose id reads
 * "0" is dropped, and every other click goes to the inherited handler.
 */
package kd.fi.pa.formplugin.verification;

import kd.bos.form.control.events.TreeNodeEvent;

/**
 * 收益指标计算规则：表达式由维度成员编码组成，成员树的根节点（id "0"）是维度本身，不是成员，点击时不插入表达式；
 * 其余事件按条件编辑器自身的表达式处理。
 */
public class PaIncomeProxy extends IPaConditionEditProxy {

    private static final String ROOT_NODE_ID = "0";

    public PaIncomeProxy(PaConditionEdit paConditionEdit) {
        this.paConditionEdit = paConditionEdit;
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        // String.valueOf lets an id of any type be compared as text. A null id becomes "null", so
        // that click is passed on.
        if (ROOT_NODE_ID.equals(String.valueOf(e.getNodeId()))) {
            return;
        }
        super.treeNodeClick(e);
    }
}
