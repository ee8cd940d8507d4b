// Host platform stand-in: an operation that starts new data on a bill.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class New extends FormOperate {
}
