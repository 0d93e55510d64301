/* Stand-in for the host class kd.bos.entity.operate.Submit: the form operation of that type (see kd.bos.host.Operations). */
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Submit extends FormOperate {
}
