package kd.fi.pa.formplugin.verification;

import java.util.EventObject;

import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;

/**
 * 条件编辑器代理：PaConditionEdit 把事件交给代理处理。子类须提供入参为 PaConditionEdit 的公共构造方法，
 * 并覆盖要接管的事件；未覆盖的事件按编辑器自身的默认处理执行（先 setIproxy(null) 再回调编辑器，编辑器随后恢复代理）。
 */
public abstract class IPaConditionEditProxy {

    /**
     * 被代理的条件编辑器
     */
    protected PaConditionEdit paConditionEdit;

    public void initialize() {
        // The editor always runs its own initialize after the proxy's, so nothing is added here.
    }

    public void afterCreateNewData(EventObject e) {
        // Without clearing the proxy, the editor would hand the event straight back to the proxy
        // again; the editor restores the proxy afterwards.
        paConditionEdit.setIproxy(null);
        paConditionEdit.afterCreateNewData(e);
    }

    public void afterBindData(EventObject e) {
        paConditionEdit.setIproxy(null);
        paConditionEdit.afterBindData(e);
    }

    public void click(EventObject evt) {
        paConditionEdit.setIproxy(null);
        paConditionEdit.click(evt);
    }

    public void treeNodeClick(TreeNodeEvent e) {
        paConditionEdit.setIproxy(null);
        paConditionEdit.treeNodeClick(e);
    }

    public void beforeF7Select(BeforeFilterF7SelectEvent beforeF7SelectEvent) {
        // With the default proxy the F7 selection is left unchanged, as without a proxy.
    }

    public String tranExpression(String expression) {
        // The same handoff applies, and the result is the editor's own translation.
        paConditionEdit.setIproxy(null);
        return paConditionEdit.tranExpression(expression);
    }
}
