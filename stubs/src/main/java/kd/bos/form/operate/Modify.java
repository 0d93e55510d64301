/* Stand-in for the host class kd.bos.form.operate.Modify: the operation that puts a viewed bill in edit status. */
package kd.bos.form.operate;

public class Modify extends FormOperate {
}
