/* Stand-in for the host class kd.bos.form.operate.FormOperate: an operation of a form; the view runs it (BaseView.invokeOperation). */
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {
}
