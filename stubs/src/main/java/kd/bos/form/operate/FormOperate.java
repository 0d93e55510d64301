/* Stand-in for the host class kd.bos.form.operate.FormOperate: an operation of a form; the view runs it (BaseView.invokeOperation). */
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {

    /** A plug-in asked to confirm this operation: answered Yes, it runs again, marked as coming from the confirm. */
    public void confirmCallBack(kd.bos.form.events.MessageBoxClosedEvent e) {
        if (e.getResult() == kd.bos.form.MessageBoxResult.Yes) {
            parameter.put("sourceName", "MessageCallBackType");
            ((kd.bos.mvc.base.BaseView) view).invokeOperation(this);
        }
    }
}
